/*
 * Wraps an event name and its params into one JSON object with eventName and eventParams keys and
 * sends its string form to Unity under OnDDNALogEventCalled.
 */
package com.caltavia.ttplugins.analyticsagents.deltadna.unity;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeltaDNAUnityDelegate
{
    public final TTPUnityMessenger messenger;

    public DeltaDNAUnityDelegate(final TTPUnityMessenger messenger)
    {
        this.messenger = messenger;
    }

    public final void recordEvent(final String eventName, final JSONObject eventParams)
    {
        Log.d("TTPUnityDeltaDnaAgentDelegate", "recordEvent: " + eventName + " eventParams=" + eventParams);
        try
        {
            final JSONObject data = new JSONObject();
            data.put("eventName", eventName);
            // The params are nested as a JSON value, not a string, so Unity receives them already
            // structured. A JSON build failure is only logged and that event is dropped.
            data.put("eventParams", eventParams);
            messenger.unitySendMessage("OnDDNALogEventCalled", data.toString());
        }
        catch (final JSONException ignore)
        {
            Log.e("TTPUnityDeltaDnaAgentDelegate", "recordEvent::failed to assemble json message");
        }
    }
}
