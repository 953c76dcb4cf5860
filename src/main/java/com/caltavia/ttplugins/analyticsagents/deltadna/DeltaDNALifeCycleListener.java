/*
 * Lifecycle listener that sends a gameEnded event to Unity when the app stops. It uses the agent's
 * Unity delegate and the same message name and JSON shape as regular events.
 */
package com.caltavia.ttplugins.analyticsagents.deltadna;

import android.util.Log;

import com.caltavia.ttplugins.analyticsagents.deltadna.unity.DeltaDNAUnityDelegate;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeltaDNALifeCycleListener extends AppLifeCycleOptionalListener
{
    public final DeltaDNAAgent agent;

    public DeltaDNALifeCycleListener(final DeltaDNAAgent agent)
    {
        this.agent = agent;
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        Log.d("DeltaDNAAgent", "onStop:gameEnded");
        final DeltaDNAUnityDelegate unityDelegate = agent.unityDelegate;
        // With no Unity messenger the agent has no delegate, and nothing is sent.
        if (unityDelegate == null)
            return;
        Log.d("TTPUnityDeltaDnaAgentDelegate", "recordEvent: gameEnded");
        try
        {
            // the game-ended event carries no params
            final JSONObject data = new JSONObject();
            data.put("eventName", "gameEnded");
            // The messenger is called directly rather than through recordEvent, so the message
            // carries only eventName and no eventParams key.
            unityDelegate.messenger.unitySendMessage("OnDDNALogEventCalled", data.toString());
        }
        catch (final JSONException ignore)
        {
            Log.e("TTPUnityDeltaDnaAgentDelegate", "recordEvent::failed to assemble json message");
        }
    }
}
