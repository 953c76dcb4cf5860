// Stand-in for Firebase In-App Messaging's FirebaseInAppMessaging: campaigns are registered per trigger
// event here (there is no campaign server); triggerEvent shows the event's message on the display and
// tells the impression listeners, or the display-error listeners when the message cannot be rendered.
package com.google.firebase.inappmessaging;

import com.google.firebase.inappmessaging.display.FirebaseInAppMessagingDisplay;
import com.google.firebase.inappmessaging.model.InAppMessage;
import com.google.firebase.inappmessaging.model.MessageType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseInAppMessaging {
    private static FirebaseInAppMessaging instance;

    private final Map<String, InAppMessage> campaigns = new HashMap<>();
    private final List<FirebaseInAppMessagingClickListener> clickListeners = new ArrayList<>();
    private final List<FirebaseInAppMessagingDismissListener> dismissListeners = new ArrayList<>();
    private final List<FirebaseInAppMessagingImpressionListener> impressionListeners = new ArrayList<>();
    private final List<FirebaseInAppMessagingDisplayErrorListener> errorListeners = new ArrayList<>();
    private boolean automaticDataCollectionEnabled = true;

    public static synchronized FirebaseInAppMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseInAppMessaging();
        }
        return instance;
    }

    /** Publishes a campaign: its message is shown when triggerEvent is called with eventId. */
    public void addCampaign(String eventId, InAppMessage message) {
        campaigns.put(eventId, message);
    }

    public boolean isAutomaticDataCollectionEnabled() {
        // Always true here, as nothing sets it; Firebase lets the app turn it off.
        return automaticDataCollectionEnabled;
    }

    /**
     * Click and dismiss listeners are kept but never told in this stub; Firebase tells them when
     * the user taps or dismisses a message.
     */
    public void addClickListener(FirebaseInAppMessagingClickListener listener) {
        clickListeners.add(listener);
    }

    public void addDismissListener(FirebaseInAppMessagingDismissListener listener) {
        dismissListeners.add(listener);
    }

    public void addImpressionListener(FirebaseInAppMessagingImpressionListener listener) {
        impressionListeners.add(listener);
    }

    public void addDisplayErrorListener(FirebaseInAppMessagingDisplayErrorListener listener) {
        errorListeners.add(listener);
    }

    public void triggerEvent(String eventId) {
        InAppMessage message = campaigns.get(eventId);
        if (message == null) {
            return;
        }
        if (message.getMessageType() == MessageType.UNSUPPORTED) {
            for (FirebaseInAppMessagingDisplayErrorListener l : new ArrayList<>(errorListeners)) {
                l.displayErrorEncountered(message,
                        FirebaseInAppMessagingDisplayErrorListener.InAppMessagingErrorReason.UNSPECIFIED_RENDER_ERROR);
            }
            return;
        }
        FirebaseInAppMessagingDisplay.getInstance().display(message);
        for (FirebaseInAppMessagingImpressionListener l : new ArrayList<>(impressionListeners)) {
            l.impressionDetected(message);
        }
    }
}
