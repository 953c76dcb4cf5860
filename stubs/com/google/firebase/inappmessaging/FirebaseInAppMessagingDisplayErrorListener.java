// Stand-in for Firebase In-App Messaging's display-error listener: told when a triggered message
// cannot be shown, with the reason.
package com.google.firebase.inappmessaging;

import com.google.firebase.inappmessaging.model.InAppMessage;

public interface FirebaseInAppMessagingDisplayErrorListener {
    enum InAppMessagingErrorReason { UNSPECIFIED_RENDER_ERROR }

    void displayErrorEncountered(InAppMessage message, InAppMessagingErrorReason error);
}
