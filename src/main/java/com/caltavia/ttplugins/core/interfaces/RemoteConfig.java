package com.caltavia.ttplugins.core.interfaces;

import org.json.JSONObject;

public interface RemoteConfig {
    boolean isEnabled();

    void addListener(Listener listener);

    interface Listener {
        void onRemoteConfigReady(JSONObject json);
    }
}
