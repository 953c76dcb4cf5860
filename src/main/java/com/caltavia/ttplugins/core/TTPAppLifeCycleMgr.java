/*
 * Fans the game activity's lifecycle out to the listeners, with resume and pause first passing
 * through TTPSessionMgr so session timing is updated before any listener runs. Back presses and
 * activity results walk the same list until one listener claims them.
 */
package com.caltavia.ttplugins.core;

import android.content.Intent;

import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands the app's lifecycle events to every registered listener, in the order they registered. */
public class TTPAppLifeCycleMgr {
    private final TTPSessionMgr mSessionMgr;
    /**
     * Copy-on-write, so a listener may register from another thread or during a dispatch; each
     * loop walks a snapshot, so a listener added mid-dispatch is first called on the next event.
     */
    private final List<AppLifeCycleOptionalListener> mListeners = new CopyOnWriteArrayList<>();

    public TTPAppLifeCycleMgr(TTPSessionMgr sessionMgr) {
        mSessionMgr = sessionMgr;
    }

    public void register(AppLifeCycleOptionalListener listener) {
        mListeners.add(listener);
    }

    public void onResume() {
        // Asked once, so every listener sees the same state; a second call would report RESUME
        // instead of APP_START or NEW_SESSION.
        TTPSessionMgr.SessionState state = mSessionMgr.onResume();
        for (AppLifeCycleOptionalListener l : mListeners) l.onResume(state);
    }

    public void onPaused() {
        mSessionMgr.onPause();
        for (AppLifeCycleOptionalListener l : mListeners) l.onPaused();
    }

    public void onStart() {
        for (AppLifeCycleOptionalListener l : mListeners) l.onStart();
    }

    public void onStop() {
        for (AppLifeCycleOptionalListener l : mListeners) l.onStop();
    }

    public void onDestroy() {
        for (AppLifeCycleOptionalListener l : mListeners) l.onDestroy();
    }

    /** @return true once a listener handled the back press; the later ones are not asked */
    public boolean onBackPressed() {
        for (AppLifeCycleOptionalListener l : mListeners)
            if (l.onBackPressed()) return true;
        return false;
    }

    /**
     * The game's activity hands its activity results here (TTPServiceManager.getAppLifeCycleMgr()).
     * @return true once a listener handled the result; the later ones are not asked
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        for (AppLifeCycleOptionalListener l : mListeners)
            if (l.onActivityResult(requestCode, resultCode, data)) return true;
        return false;
    }
}
