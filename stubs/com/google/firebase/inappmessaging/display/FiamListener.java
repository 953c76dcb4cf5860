// Stand-in for Firebase In-App Messaging Display's FiamListener: the display tells it when it shows a message.
package com.google.firebase.inappmessaging.display;

public interface FiamListener {
    void onFiamTrigger();

    void onFiamDismiss();

    void onFiamClick();
}
