/*
 * Thin typed wrapper over one private SharedPreferences file, either the SDK's own or the file
 * Unity's PlayerPrefs use. Writes go through apply, so the in-memory value changes at once and the
 * disk write happens in the background.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/** Key-value storage in the app's shared preferences. */
public class TTPLocalStorage {
    private final SharedPreferences mPrefs;

    public TTPLocalStorage(Activity activity) {
        this(activity, "TTPLocalStorage");
    }

    /**
     * Private, so callers can only reach the SDK file or the PlayerPrefs file.
     */
    private TTPLocalStorage(Context context, String name) {
        mPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The storage that Unity's PlayerPrefs use. */
    public static TTPLocalStorage getUnityPlayerPrefs(Activity activity) {
        // Named from the package, e.g. package x.y maps to the file x.y.v2.playerprefs.
        return new TTPLocalStorage(activity, activity.getPackageName() + ".v2.playerprefs");
    }

    public boolean hasKey(String key) {
        return mPrefs.contains(key);
    }

    /** The value, or null when the key is absent. */
    public String getString(String key) {
        return mPrefs.getString(key, null);
    }

    public void setString(String key, String value) {
        mPrefs.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return mPrefs.getInt(key, defaultValue);
    }

    public void setInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    /**
     * SharedPreferences throws ClassCastException when a key stored under another type is read, so
     * each key must keep one type.
     */
    public long getLong(String key, long defaultValue) {
        return mPrefs.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        mPrefs.edit().putLong(key, value).apply();
    }

    public float getFloat(String key, float defaultValue) {
        return mPrefs.getFloat(key, defaultValue);
    }

    public void setFloat(String key, float value) {
        mPrefs.edit().putFloat(key, value).apply();
    }
}
