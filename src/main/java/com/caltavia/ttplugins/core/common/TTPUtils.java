/*
 * Static helpers shared across the SDK: a persisted client id, a network check, MD5 hashing, JSON
 * merging and key comparison, network-name normalising and the ad-loaded analytics event. Only the
 * debug flag is held in memory; the client id lives in the TTPLocalStorage passed in.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Pair;

import com.caltavia.ttplugins.core.interfaces.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class TTPUtils {
    private static final String TAG = "TTPUtils";
    private static final String KEY_CLIENT_ID = "ttpClientId";
    private static boolean sAppIsDebugMode;

    /** No advertising-id provider is in the build, so the id stays unknown. */
    public static void initAdvertisingId(Activity activity) {
        Log.d(TAG, "initAdvertisingId: no advertising id provider");
    }

    public static void setAppIsDebugMode(boolean debug) {
        sAppIsDebugMode = debug;
    }

    /** The TT client id, made and kept on first use. */
    public static String getTTClientId(TTPLocalStorage storage) {
        String id = storage.getString(KEY_CLIENT_ID);
        // The first call with an empty store creates a random UUID and stores it, so later calls
        // return the same id.
        if (id == null) {
            id = UUID.randomUUID().toString();
            setClientId(storage, id);
        }
        return id;
    }

    public static void setClientId(TTPLocalStorage storage, String clientId) {
        storage.setString(KEY_CLIENT_ID, clientId);
    }

    public static String parseServiceVersion(String version) {
        // Returns its argument unchanged.
        return version;
    }

    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No system service and no active network both count as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // %032x pads with zeros, so a digest whose first byte is 0 still gives 32 hex digits;
            // signum 1 keeps a set top bit from making the number negative.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    /** A new object with a's keys and b's; where both have a key, a's value stays if keepA, else b's wins. */
    public static JSONObject mergeJsons(JSONObject a, JSONObject b, boolean keepA) {
        JSONObject merged = new JSONObject();
        try {
            for (JSONObject src : new JSONObject[]{a, b}) {
                if (src == null) continue;
                for (Iterator<String> it = src.keys(); it.hasNext(); ) {
                    String key = it.next();
                    // E.g. a={"x":1,"y":2}, b={"y":3,"z":4}: keepA gives {"x":1,"y":2,"z":4},
                    // otherwise y is 3. A null a or b is skipped.
                    if (src == a || !keepA || !merged.has(key)) merged.put(key, src.get(key));
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "mergeJsons: " + e.getMessage());
        }
        return merged;
    }

    /** The keys both have with different values (compared as text). */
    public static String[] getJsonsConflictKeysChanged(JSONObject a, JSONObject b) {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = a.keys(); it.hasNext(); ) {
            String key = it.next();
            // Compared as text, so 1 and "1" count as equal; both arguments must be non-null.
            if (b.has(key) && !String.valueOf(a.opt(key)).equals(String.valueOf(b.opt(key)))) keys.add(key);
        }
        return keys.toArray(new String[0]);
    }

    /** The keys only one of them has: a's, then b's. */
    public static String[] getJsonsMutuallyExclusiveKeys(JSONObject a, JSONObject b) {
        List<String> keys = new ArrayList<>();
        for (JSONObject[] pair : new JSONObject[][]{{a, b}, {b, a}})
            for (Iterator<String> it = pair[0].keys(); it.hasNext(); ) {
                String key = it.next();
                // E.g. a={x,y}, b={y,z} gives [x, z].
                if (!pair[1].has(key)) keys.add(key);
            }
        return keys.toArray(new String[0]);
    }

    /** A MAX network name in the form the events carry: lower case, letters, digits and '-' only. */
    public static String convertMaxMedName(String maxNetworkName) {
        // E.g. "Some Net_2" becomes "somenet2": spaces and underscores are dropped.
        return maxNetworkName.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9-]", "");
    }

    public static void sendEmptyAdLoadedInfo(String adType, String adUnitId, Analytics analytics) {
        sendAdLoadedInfo(adType, new ArrayList<>(), adUnitId, analytics);
    }

    /** The "adLoadedInfo" event: the ad type, the ad unit when known, and each mediated network's latency (ms). */
    public static void sendAdLoadedInfo(String adType, List<Pair<String, Long>> adapterResponseInfo, String adUnitId, Analytics analytics) {
        // A null analytics makes this a no-op, so callers need not check.
        if (analytics == null) return;
        try {
            JSONObject params = new JSONObject().put("adType", adType);
            if (adUnitId != null) params.put("adUnitId", adUnitId);
            // Each pair becomes a param named after the network; a later pair with the same name,
            // or one named adType or adUnitId, overwrites that entry.
            for (Pair<String, Long> info : adapterResponseInfo) params.put(info.first, info.second);
            analytics.logEvent(4L, "adLoadedInfo", params, false, true);
        } catch (JSONException e) {
            Log.w(TAG, "sendAdLoadedInfo: " + e.getMessage());
        }
    }
}
