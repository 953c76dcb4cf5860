// Stand-in for the DeltaDNA notifications SDK's PushMessage: a received push with the icon, title, text
// and (already loaded) image the notification shows.
package com.deltadna.android.sdk.notifications;

import android.graphics.Bitmap;

public class PushMessage {
    public final int icon;
    public final String title;
    public final String message;
    /** The image downloaded from the push's image URL, or null when the push has none. */
    public final Bitmap imageUrl;

    public PushMessage(int icon, String title, String message, Bitmap imageUrl) {
        this.icon = icon;
        this.title = title;
        this.message = message;
        this.imageUrl = imageUrl;
    }
}
