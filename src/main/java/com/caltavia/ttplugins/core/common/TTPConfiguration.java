/*
 * Loads named configs lazily from assets and caches them per name for the object's lifetime, so
 * each asset file is read at most once. Access is synchronized, so the cache can be used from
 * several threads.
 */
package com.caltavia.ttplugins.core.common;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Named JSON configs, each read once from "<name>.json" in the app's assets. */
public class TTPConfiguration {
    private static final String TAG = "TTPConfiguration";
    private final TTPAppInfo mAppInfo;
    private final Map<String, JSONObject> mConfigs = new HashMap<>();

    public TTPConfiguration(TTPAppInfo appInfo) {
        mAppInfo = appInfo;
    }

    /** The named config, or null when the app has none (or it is not valid JSON). */
    public synchronized JSONObject getConfiguration(String name) {
        // containsKey rather than a null check, so a missing or broken config is cached as null
        // and not re-read on every call.
        if (!mConfigs.containsKey(name))
            mConfigs.put(name, readConfig(name));
        return mConfigs.get(name);
    }

    /**
     * Protected, so a subclass can map a name to another source.
     */
    protected JSONObject readConfig(String name) {
        return readAsset(name + ".json");
    }

    protected JSONObject readAsset(String fileName) {
        try (InputStream in = mAppInfo.getActivity().getAssets().open(fileName)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Log.d(TAG, "no config " + fileName + ": " + e.getMessage());
            return null;
        }
    }
}
