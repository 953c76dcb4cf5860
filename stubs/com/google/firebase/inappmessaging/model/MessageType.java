// Stand-in for Firebase In-App Messaging's MessageType model: the layouts a message can have.
package com.google.firebase.inappmessaging.model;

public enum MessageType {
    /**
     * Firebase also has BANNER, IMAGE_ONLY and CARD.
     */
    UNSUPPORTED, MODAL
}
