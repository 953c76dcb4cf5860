/*
 * serviceManagerInitiated has no effect beyond writing one info line to the log.
 */
package com.caltavia.ttplugins.core;

import android.util.Log;

/** Start-up hook: told when the service manager has finished its setup. */
public class TTPStartup {
    public void serviceManagerInitiated() {
        Log.i("TTPStartup", "serviceManagerInitiated");
    }
}
