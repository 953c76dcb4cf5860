// Stand-in for the DeltaDNA notifications SDK's NotificationListenerService: started with each push
// (com.google.firebase.MESSAGING_EVENT), it reads the push's title, message and imageUrl extras, loads
// the image, and posts the notification built by the factory from createFactory.
package com.deltadna.android.sdk.notifications;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

public class NotificationListenerService extends Service {
    private static final String TAG = "DDNA NotificationListenerService";

    private int lastId;

    protected NotificationFactory createFactory(Context context) {
        return new NotificationFactory(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null && extras.containsKey("message")) {
            int icon = getApplicationInfo().icon != Resources.ID_NULL ? getApplicationInfo().icon : android.R.drawable.sym_def_app_icon;
            String title = extras.getString("title", String.valueOf(getApplicationInfo().loadLabel(getPackageManager())));
            PushMessage message = new PushMessage(icon, title, extras.getString("message"), loadImage(extras.getString("imageUrl")));
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(++lastId, createFactory(this).configure(this, message).build());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private static Bitmap loadImage(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.w(TAG, "image not loaded: " + url + ": " + e);
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
