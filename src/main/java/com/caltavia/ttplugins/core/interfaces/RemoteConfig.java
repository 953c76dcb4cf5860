/*
 * Delivers the remote configuration as JSON to listeners, optionally limited to the keys a
 * listener reads.
 */
package com.caltavia.ttplugins.core.interfaces;

import org.json.JSONObject;

import java.util.Set;

public interface RemoteConfig {
    boolean isEnabled();

    void addListener(Listener listener);

    /** keys: the remote parameters the listener reads */
    void addListener(Listener listener, Set<String> keys);

    interface Listener {
        void onRemoteConfigReady(JSONObject json);
    }
}
