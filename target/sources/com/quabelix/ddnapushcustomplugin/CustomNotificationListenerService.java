package com.quabelix.ddnapushcustomplugin;

import android.content.Context;

import com.deltadna.android.sdk.notifications.NotificationFactory;
import com.deltadna.android.sdk.notifications.NotificationListenerService;

/**
 * Plugs the custom factory into the push listener, so every incoming message uses its layouts.
 */
public class CustomNotificationListenerService extends NotificationListenerService {

    @Override
    protected NotificationFactory createFactory(Context context) {
        return new CustomNotificationFactory(context);
    }
}
