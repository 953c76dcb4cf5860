// Stand-in for the DeltaDNA notifications SDK's NotificationFactory: turns a PushMessage into the
// notification builder the listener service posts; apps subclass it to change the look.
package com.deltadna.android.sdk.notifications;

import android.content.Context;

import androidx.core.app.NotificationCompat;

public class NotificationFactory {
    public NotificationFactory(Context context) {
    }

    public NotificationCompat.Builder configure(Context context, PushMessage message) {
        return new NotificationCompat.Builder(context, "com.deltadna.default")
                .setSmallIcon(message.icon)
                .setContentTitle(message.title)
                .setContentText(message.message)
                .setAutoCancel(true);
    }
}
