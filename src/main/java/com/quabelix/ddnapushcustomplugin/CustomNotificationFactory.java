/*
 * Builds deltaDNA push notifications with a custom look. configure starts a NotificationCompat
 * builder; on Android O and later the builder is tied to a high-importance channel that
 * getHighChannel creates. It sets the icon, title, text and auto-cancel, then picks a style. A
 * message without an image gets expanding text, and one with an image gets small and large custom
 * RemoteViews layouts showing the title, text and image.
 */
package com.quabelix.ddnapushcustomplugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.deltadna.android.sdk.notifications.NotificationFactory;
import com.deltadna.android.sdk.notifications.PushMessage;

public class CustomNotificationFactory extends NotificationFactory {
    private static final String TAG = "DDNAPush " + CustomNotificationFactory.class.getSimpleName();

    public CustomNotificationFactory(Context context) {
        super(context);
    }

    @Override
    public NotificationCompat.Builder configure(final Context context, final PushMessage message) {
        NotificationCompat.Builder builder;

        // From Android O a notification must name a channel, so the channel is created first;
        // older versions use the channel-less constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, getHighChannel(context).getId());
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        builder.setSmallIcon(message.icon)
                .setContentTitle(message.title)
                .setContentText(message.message)
                .setAutoCancel(true);
        // The imageUrl field is used here as a bitmap; null selects the plain big-text style.
        if (message.imageUrl == null) {
            Log.d(TAG, "configure notification: [BigTextStyle] - " + message.message);

            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message.message));
        } else {
            Log.d(TAG, "configure notification: [BigPictureStyle] - " + message.imageUrl);

            try {
                int titleId = R.id.custom_notification_title;
                int bodyId = R.id.custom_notification_text;
                // Both layouts are filled through the same three view ids, so each layout must
                // define all of them.
                int imageId = R.id.custom_notification_image;
                int layout_small = R.layout.custom_notification_small;
                int layout_large = R.layout.custom_notification_large;
                Log.d(TAG, "res ids: title - " + titleId + ", text - " + bodyId + ", image - " + imageId + ", small layout - " + layout_small + ", large layout - " + layout_large);
                RemoteViews contentView = new RemoteViews(context.getPackageName(), layout_small);
                contentView.setTextViewText(titleId, message.title);
                contentView.setTextViewText(bodyId, message.message);
                contentView.setImageViewBitmap(imageId, message.imageUrl);

                RemoteViews contentViewLarge = new RemoteViews(context.getPackageName(), layout_large);
                contentViewLarge.setTextViewText(titleId, message.title);
                contentViewLarge.setTextViewText(bodyId, message.message);
                contentViewLarge.setImageViewBitmap(imageId, message.imageUrl);

                // Clears the large icon and wraps the two custom views in the system decoration,
                // which shows the small view collapsed and the large one expanded.
                builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle()).setLargeIcon(null)
                        .setCustomContentView(contentView).setCustomBigContentView(contentViewLarge);
            } catch (Exception e) {
                // On any failure the builder keeps the icon, title and text set above but gets no
                // style.
                Log.e(TAG, "configure notification: [DecoratedCustomViewStyle] - exception: " + e);
            }
        }
        return builder;
    }

    private NotificationChannel getHighChannel(final Context context) {
        final int importance = NotificationManager.IMPORTANCE_HIGH;
        // Created for every notification on O and later with the same id; the system keeps one
        // channel per id, so repeated calls add no new channels.
        final NotificationChannel result = new NotificationChannel("com.deltadna.default", "Notifications", importance);
        result.canShowBadge();
        result.enableVibration(true);
        // Public visibility shows the full content on the lock screen.
        result.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(result);

        return result;
    }

}
