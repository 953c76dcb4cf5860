/*
 * Bridges Firebase In-App Messaging into the app through one process-wide instance. initialize
 * logs the data-collection setting and installs a display listener. Firebase's click, dismiss,
 * impression and display-error listeners are added lazily, on the first onFiamTrigger, and a flag
 * stops them being added again. Each Firebase event is logged with a summary from toMessageString
 * and then passed to the matching listener stored in a private field, if one is set. triggerEvent
 * passes a named event to Firebase, which can show a message and so start that chain.
 */
package com.quabelix.firebaseinappmessaging;

import android.util.Log;

import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingClickListener;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDismissListener;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplayErrorListener;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingImpressionListener;
import com.google.firebase.inappmessaging.display.FiamListener;
import com.google.firebase.inappmessaging.display.FirebaseInAppMessagingDisplay;
import com.google.firebase.inappmessaging.model.CampaignMetadata;
import com.google.firebase.inappmessaging.model.InAppMessage;
import com.google.firebase.inappmessaging.model.MessageType;

import java.util.Map;

public class InAppMessagingBinding {
    public static String LOG_TAG = "[TC Firebase/InAppMessaging]";

    private static InAppMessagingBinding _instance;

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static InAppMessagingBinding getInstance() {
        if (_instance == null) {
            _instance = new InAppMessagingBinding();
        }
        return _instance;
    }

    /**
     * Initialize with Firebase.
     */
    public void initialize() {

        Log.i(LOG_TAG, "initialize start");

        // Only read for logging; the setting is not changed here.
        boolean isEnabled = FirebaseInAppMessaging.getInstance().isAutomaticDataCollectionEnabled();
        Log.i(LOG_TAG, "isAutomaticDataCollectionEnabled: "+isEnabled);

        // Until this runs, onFiamTrigger never fires, so the Firebase event listeners stay
        // unregistered and no events are logged or forwarded.
        registerDisplayListener();

        Log.i(LOG_TAG, "initialize end");
    }

    /**
     * FiamListener is the entry point.
     * onFiamTrigger() is fired before showing message dialog,
     * then the process for binding other listeners starts from the time.
     */
    private void registerDisplayListener(){
        Log.i(LOG_TAG, "registerDisplayListener");

        FirebaseInAppMessagingDisplay.getInstance().setFiamListener(new FiamListener() {
            @Override
            public void onFiamTrigger() {
                Log.i(LOG_TAG, "onFiamTrigger");

                // Runs on every trigger; the Firebase listeners are added on the first only.
                registerListeners();
            }

            @Override
            public void onFiamDismiss() {
                Log.i(LOG_TAG, "onFiamDismiss");
            }

            @Override
            public void onFiamClick() {
                Log.i(LOG_TAG, "onFiamClick");
            }
        });
    }

    /**
     * Each forwarding listener stays null until its setter is called; the lambdas check for null,
     * so an event with no listener set is only logged.
     */
    private FirebaseInAppMessagingClickListener _clickListener;
    private void setClickListener(FirebaseInAppMessagingClickListener listener) {
        _clickListener = listener;
    }

    private FirebaseInAppMessagingDismissListener _dismissListener;
    private void setDismissListener(FirebaseInAppMessagingDismissListener listener) {
        _dismissListener = listener;
    }

    private FirebaseInAppMessagingImpressionListener _impressionListener;
    private void setImpressionListener(FirebaseInAppMessagingImpressionListener listener) {
        _impressionListener = listener;
    }

    private FirebaseInAppMessagingDisplayErrorListener _displayErrorListener;
    private void setDisplayErrorListener(FirebaseInAppMessagingDisplayErrorListener listener) {
        _displayErrorListener = listener;
    }

    /**
     * False until the first registerListeners call; without it every trigger would add another
     * copy of each Firebase listener, duplicating the logs and the forwarding.
     */
    private boolean _listenersRegistered;

    /**
     * Register Firebase InAppMessaging listeners here.
     */
    private void registerListeners() {
        Log.i(LOG_TAG, "registerListeners");
        if (_listenersRegistered) {
            return;
        }
        _listenersRegistered = true;

        //Click listener
        FirebaseInAppMessaging.getInstance().addClickListener((message, action) -> {
            Log.i(LOG_TAG, "click action: url: " + action.getActionUrl() + ", message: " + toMessageString(message));
            if (_clickListener != null) {
                _clickListener.messageClicked(message, action);
            }
        });

        //Dismiss listener
        FirebaseInAppMessaging.getInstance().addDismissListener(message -> {
            Log.i(LOG_TAG, "dismiss: message: " + toMessageString(message));
            if (_dismissListener != null) {
                _dismissListener.messageDismissed(message);
            }
        });

        //Impression listener
        FirebaseInAppMessaging.getInstance().addImpressionListener(message -> {
            Log.i(LOG_TAG, "impression: message: " + toMessageString(message));
            if (_impressionListener != null) {
                _impressionListener.impressionDetected(message);
            }
        });

        //Display error listener
        FirebaseInAppMessaging.getInstance().addDisplayErrorListener((message, error) -> {
            // The error is logged through its string form, followed by the message summary.
            Log.i(LOG_TAG, "display error: reason: " + error +
                    ", message: " + toMessageString(message));
            if (_displayErrorListener != null) {
                _displayErrorListener.displayErrorEncountered(message, error);
            }
        });
    }

    public void triggerEvent(String eventId) {
        Log.i(LOG_TAG, "trigger event: "+eventId);
        // Firebase decides whether any campaign is tied to this event ID; if none is, nothing is
        // shown.
        FirebaseInAppMessaging.getInstance().triggerEvent(eventId);
    }

    private String toMessageString(InAppMessage message) {
        // A null message gives null, which the log lines print as "null".
        if (message == null) {
            return null;
        }
        MessageType type = message.getMessageType();

        CampaignMetadata campaign = message.getCampaignMetadata();
        String metadata = "campaign: "+campaign.getCampaignName()+"("+campaign.getCampaignId()+
                "), test: "+campaign.getIsTestMessage();

        Map data = message.getData();

        // The data part shows the entry count in brackets followed by the map's own string form,
        // so a message with two data entries logs "data: [2]" and then both entries.
        return "type: "+type+", metadata: {"+metadata+"}, data: ["+data.size()+"] "+data;
    }
}
