package com.quabelix.firebasecloudmessaging;

/**
 * Callback contract for the cloud messaging plugin; receiveType tells the implementer how the
 * message arrived.
 */
public interface ICloudMessagingListener {
    /**
     * This method receives messages from FCM (Firebase Cloud Messaging).
     */
    public void onReceiveMessage(String message, CloudMessagingReceiveType receiveType);
}
