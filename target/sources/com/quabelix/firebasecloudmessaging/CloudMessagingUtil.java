package com.quabelix.firebasecloudmessaging;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;

import org.json.JSONObject;

public class CloudMessagingUtil {

    private static final String TAG_PREFIX = "[TC Firebase/CloudMessaging]";

    /**
     * Converts nested bundles recursively. Values that JSONObject.wrap cannot convert, or that
     * throw, are skipped, so the result may be partial but is never null for a non-null bundle.
     */
    public static JSONObject bundleToJson(String tag, Bundle extras) {
        if (extras == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        Set<String> extrasKeySet = extras.keySet();
        for (String key : extrasKeySet) {
            try {
                Object rawValue = extras.get(key);
                if (rawValue instanceof Bundle) {
                    log(tag, true, "bundleToJson: convert sub bundle for key: " + key + ", value: " + rawValue);
                    rawValue = bundleToJson(tag, (Bundle) rawValue);
                }
                Object value = JSONObject.wrap(rawValue);
                if (value == null) {
                    log(tag, true, "bundleToJson: can NOT convert for key: " + key + ", value: " + rawValue);
                    continue;
                }
                result.put(key, value);
            } catch (Exception e) {
                log(tag, true, "bundleToJson: exception: " + e);
            }
        }

        return result;
    }

    public static void log(String tag, boolean filter, String content) {
        // Filtered logs are tagged <Test> and the others <Native>, so they can be told apart in
        // logcat.
        String prefix = TAG_PREFIX + (filter ? " <Test> " : " <Native> ") + tag;
        Log.i(prefix, content);
    }

    public static void logIntent(String tag, boolean filter, String heading, Intent intent) {
        String head = heading + ": [intent]";
        if (intent == null) {
            log(tag, filter, head + ": null");
            return;
        }

        log(tag, filter, head + ": package: " + intent.getPackage());
        log(tag, filter, head + ": action: " + intent.getAction());
        log(tag, filter, head + ": type: " + intent.getType());
        log(tag, filter, head + ": flags: " + intent.getFlags());
        log(tag, filter, head + ": component: " + intent.getComponent());
        log(tag, filter, head + ": data: " + intent.getDataString());
        logCategories(tag, filter, head + ": categories", intent.getCategories());
        logBundle(tag, filter, head + ": extras", intent.getExtras());
    }

    private static void logCategories(String tag, boolean filter, String heading, Set<String> categories) {
        if (categories == null) {
            log(tag, filter, heading + ": null");
            return;
        }

        if (categories.isEmpty()) {
            log(tag, filter, heading + ": empty");
            return;
        }

        StringBuilder c = new StringBuilder();
        c.append("[");
        boolean first = true;
        for (String category : categories) {
            if (first) {
                first = false;
            } else {
                c.append(",");
            }

            c.append(category);
        }
        c.append("]");

        log(tag, filter, heading + ": " + c);
    }

    public static void logBundle(String tag, boolean filter, String heading, Bundle extras) {
        String head = heading + ": bundle";
        if (extras == null) {
            log(tag, filter, head + ": null");
            return;
        }

        if (extras.isEmpty()) {
            log(tag, filter, head + ": empty");
            return;
        }

        for (String key : extras.keySet()) {
            Object o = extras.get(key);

            if (!(o instanceof Bundle)) {
                log(tag, filter, head + ": " + key + " -> " + extras.get(key));
                continue;
            }

            // Nested bundles reuse the same heading, so their keys appear flat without the parent
            // key.
            logBundle(tag, filter, head, (Bundle) o);
        }
    }
}
