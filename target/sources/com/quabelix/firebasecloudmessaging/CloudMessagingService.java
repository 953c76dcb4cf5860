package com.quabelix.firebasecloudmessaging;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Turns data received by the service into an intent and sends it to the manager as a foreground
 * message.
 */
public class CloudMessagingService extends FirebaseMessagingService {

    private static final String TAG = "CloudMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Log.v(TAG, "onMessageReceived: id: " + message.getMessageId() + ", type: " + message.getMessageType());

        // The message id is stored under google.message_id in the intent extras, so fetchMessage
        // accepts it.
        Intent intent = message.toIntent();
        CloudMessagingBinding.logIntent(TAG, true, "onMessageReceived", intent);

        CloudMessagingBinding.getInstance().fetchReceivedMessage(intent, CloudMessagingReceiveType.InForeground);
    }

    @Override
    public void onNewToken(String token) {
        CloudMessagingBinding.log(TAG, false, "onNewToken: token " + token);

        super.onNewToken(token);
    }

    @Override
    public void handleIntent(Intent intent) {
        CloudMessagingBinding.log(TAG, false, "handleIntent: token " + intent);
        CloudMessagingBinding.logIntent(TAG, true, "handleIntent", intent);

        super.handleIntent(intent);
    }
}
