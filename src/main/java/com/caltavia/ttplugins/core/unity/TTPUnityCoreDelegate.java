/*
 * Relays core plugin events to Unity, each as a fixed method name plus a string payload sent
 * through one messenger. It listens to the app lifecycle for resumes. It is also called directly
 * for remote config, popup and connectivity changes. Boolean states go out as "true" or "false",
 * and events without data send an empty string.
 */
package com.caltavia.ttplugins.core.unity;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import org.json.JSONObject;

public class TTPUnityCoreDelegate extends AppLifeCycleOptionalListener
{
    private final TTPUnityMessenger mUnityMessenger;
    private static final String TAG = "TTPUnityCoreDelegate";

    public TTPUnityCoreDelegate(TTPUnityMessenger unityMessenger)
    {
        mUnityMessenger = unityMessenger;
    }

    @Override
    public void onResume(TTPSessionMgr.SessionState state)
    {
        // Only a resume that starts a new session is reported; resumes within the same session
        // send nothing.
        if (TTPSessionMgr.isNewSession(state))
        {
            // This is the only method that checks the messenger for null; the others need a
            // non-null messenger.
            if (mUnityMessenger != null)
                mUnityMessenger.unitySendMessage("OnNewTTPSession", "");
        }
    }

    public void onRemoteConfigUpdate(JSONObject configJson)
    {
        Log.d(TAG, "onRemoteConfigUpdate");
        // A null config is sent as an empty string.
        mUnityMessenger.unitySendMessage("OnRemoteConfigUpdate", configJson != null ? configJson.toString() : "");
    }

    public void onPopupShown()
    {
        Log.d(TAG, "onPopupShown");
        mUnityMessenger.unitySendMessage("OnPopupShown", "");
    }

    public void onPopupClosed()
    {
        Log.d(TAG, "onPopupClosed");
        mUnityMessenger.unitySendMessage("OnPopupClosed", "");
    }

    public void onConnectivityStatusChanged(boolean isConnected)
    {
        Log.d(TAG, "onConnectivityStatusChanged: isConnected = " + isConnected);
        mUnityMessenger.unitySendMessage("OnConnectivityStatusChanged", Boolean.toString(isConnected));
    }

    public void onInternetConnectionCheckFinished(boolean isConnected)
    {
        // This method logs under a different tag than the rest of the class.
        Log.d("TTPConnectivityManager", "onInternetConnectionCheckFinished: isConnected = " + isConnected);
        mUnityMessenger.unitySendMessage("OnInternetConnectionCheckFinished", Boolean.toString(isConnected));
    }
}
