/*
 * Handles a notification's extras Bundle when the app starts.
 */
package com.caltavia.ttplugins.core.interfaces;

import android.os.Bundle;

public interface PushNotifications {
    void processOnStart(Bundle extras);
}
