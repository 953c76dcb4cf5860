// Stand-in for Firebase In-App Messaging Display: the component that shows triggered messages; it keeps
// one FiamListener and tells it before each message is shown.
package com.google.firebase.inappmessaging.display;

import com.google.firebase.inappmessaging.model.InAppMessage;

public class FirebaseInAppMessagingDisplay {
    private static FirebaseInAppMessagingDisplay instance;

    private FiamListener fiamListener;

    public static synchronized FirebaseInAppMessagingDisplay getInstance() {
        if (instance == null) {
            instance = new FirebaseInAppMessagingDisplay();
        }
        return instance;
    }

    public void setFiamListener(FiamListener listener) {
        fiamListener = listener;
    }

    /** Shows the message; the stand-in draws nothing. */
    public void display(InAppMessage message) {
        if (fiamListener != null) {
            // Only onFiamTrigger is ever called here; Firebase's display also calls onFiamClick
            // and onFiamDismiss.
            fiamListener.onFiamTrigger();
        }
    }
}
