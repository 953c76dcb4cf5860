// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig): the
// "server" holds the values a test or host places with setServerValues; fetchAndActivate makes them
// the active values and completes on the main thread, as the real fetch does.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private static final Map<String, String> serverValues = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    /** The setting: the values the next fetch brings (replacing those of earlier fetches). */
    public static void setServerValues(Map<String, String> values) {
        synchronized (serverValues) {
            serverValues.clear();
            serverValues.putAll(values);
        }
    }

    public Task<Boolean> fetchAndActivate() {
        final Task<Boolean> task = new Task<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (serverValues) {
                synchronized (this) {
                    active.clear();
                    active.putAll(serverValues);
                }
            }
            // Always true here; Firebase answers false when the fetched values were already
            // active.
            task.setResult(true);
        });
        return task;
    }

    /** The active value, or "" when the key has none. */
    public synchronized String getString(String key) {
        String v = active.get(key);
        return v != null ? v : "";
    }

    public synchronized Set<String> getKeysByPrefix(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (String k : active.keySet())
            if (k.startsWith(prefix)) keys.add(k);
        return keys;
    }
}
