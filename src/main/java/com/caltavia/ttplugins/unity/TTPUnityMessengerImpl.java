/*
 * Forwards every send to UnityPlayer.UnitySendMessage with the game object name. The name is
 * resolved lazily from the global configuration through the service map and cached once found.
 */
package com.caltavia.ttplugins.unity;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Sends messages to the Unity game object that the "global" config names (unityGameObject).
 * Setup builds it before the configs are loaded, so the name is looked up at the first send.
 */
public class TTPUnityMessengerImpl implements TTPUnityMessenger {
    static final String GAME_OBJECT_KEY = "unityGameObject";
    private final TTPServiceManager.ServiceMap mServiceMap;
    private String mGameObject;

    TTPUnityMessengerImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject config) {
        mServiceMap = serviceMap;
    }

    @Override
    public void unitySendMessage(String method, String message) {
        UnityPlayer.UnitySendMessage(gameObject(), method, message);
    }

    /**
     * synchronized so concurrent first sends do the null check and the assignment as one step.
     */
    private synchronized String gameObject() {
        // The name is cached only once it is found. While the configuration, its global entry or
        // unityGameObject is missing, mGameObject stays null and the lookup runs again on the next
        // send.
        if (mGameObject == null) {
            TTPConfiguration configuration = mServiceMap.getService(TTPConfiguration.class);
            JSONObject global = configuration != null ? configuration.getConfiguration("global") : null;
            mGameObject = global != null ? global.optString(GAME_OBJECT_KEY, null) : null;
        }
        return mGameObject;
    }
}
