/*
 * onResume receives the session state, so a listener can react only to APP_START, as the sign-in
 * service does. onBackPressed and onActivityResult return false unless overridden, which reports
 * the event as not handled.
 */
package com.caltavia.ttplugins.core.interfaces.delegates;

import android.content.Intent;

import com.caltavia.ttplugins.core.TTPSessionMgr;

/** Lifecycle callbacks; a listener overrides those it needs, the rest do nothing. */
public class AppLifeCycleOptionalListener {
    public void onResume(TTPSessionMgr.SessionState sessionState) {}

    public void onStart() {}

    public void onPaused() {}

    public void onStop() {}

    public void onDestroy() {}

    /** @return true if the back press was handled */
    public boolean onBackPressed() { return false; }

    /** @return true if the result was handled */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }
}
