/*
 * Loads the stored JSON text once, at construction. setJson and writeObject change the in-memory
 * object and then write the whole object back to storage, while has, opt and getJsonObject read
 * only the in-memory copy.
 */
package com.caltavia.ttplugins.crossdevicepersistency;

import android.app.Activity;

import com.caltavia.ttplugins.core.common.TTPLocalStorage;

import org.json.JSONException;
import org.json.JSONObject;

/** The stored key-value JSON, kept in local storage so it outlives the app; toString() is its JSON text. */
class CachedJson {
    private static final String KEY = "ttpCDPCachedJson";
    private final TTPLocalStorage mStorage;
    private JSONObject mJson = new JSONObject();

    CachedJson(Activity activity) {
        mStorage = new TTPLocalStorage(activity);
        String text = mStorage.getString(KEY);
        try {
            // If nothing is stored or the text fails to parse, the object stays the empty one it
            // started as.
            if (text != null) mJson = new JSONObject(text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live object, so changes made through it are saved only by the next setJson or
     * writeObject.
     */
    JSONObject getJsonObject() {
        return mJson;
    }

    void setJson(JSONObject json) {
        mJson = json;
        mStorage.setString(KEY, mJson.toString());
    }

    void writeObject(String key, Object value) throws JSONException {
        mJson.put(key, value);
        mStorage.setString(KEY, mJson.toString());
    }

    boolean has(String key) {
        return mJson.has(key);
    }

    Object opt(String key) {
        return mJson.opt(key);
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
