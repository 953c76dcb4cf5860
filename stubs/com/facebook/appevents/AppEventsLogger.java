// Stand-in for the Facebook SDK's app-events logger: there is no Facebook server, so each logged event is
// recorded in `events`.
package com.facebook.appevents;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventsLogger {
    public static final List<String> events = new CopyOnWriteArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        // The name is only recorded, whereas the Facebook SDK queues the event for upload to
        // Facebook.
        events.add(eventName);
    }
}
