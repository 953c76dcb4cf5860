/*
 * Tracks sessions from the resume and pause calls made by TTPAppLifeCycleMgr, measuring background
 * time with the monotonic elapsedRealtime clock so wall-clock changes don't split or merge
 * sessions. Each new session bumps the stored number and draws a fresh random UUID as its id.
 */
package com.caltavia.ttplugins.core;

import android.os.SystemClock;

import com.caltavia.ttplugins.core.common.TTPLocalStorage;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Counts sessions. Building it starts the app's session; a resume after the app spent longer than
 * SESSION_TIMEOUT_MS in the background starts a new one. Number and id are kept in local storage.
 */
public class TTPSessionMgr {
    public enum SessionState { APP_START, NEW_SESSION, RESUME }

    static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000L;
    static final String KEY_SESSION_NUMBER = "ttpSessionNumber";
    static final String KEY_SESSION_ID = "ttpSessionId";

    private final TTPLocalStorage mStorage;
    private boolean mAppStartReported;
    /**
     * -1 means no pause is pending; onResume resets it so a resume without a pause counts as zero
     * time away.
     */
    private long mPausedAt = -1;

    public TTPSessionMgr(JSONObject globalConfig, TTPLocalStorage storage) {
        mStorage = storage;
        // First launch with empty storage: the number goes from 0 to 1.
        startSession();
    }

    public static boolean isNewSession(SessionState state) {
        return state == SessionState.APP_START || state == SessionState.NEW_SESSION;
    }

    public long getSessionNumber() {
        return mStorage.getLong(KEY_SESSION_NUMBER, 0);
    }

    public String getSessionId() {
        return mStorage.getString(KEY_SESSION_ID);
    }

    /** The kind of this resume: the app's first, one that starts a new session, or a plain one. */
    synchronized SessionState onResume() {
        long pausedFor = mPausedAt < 0 ? 0 : SystemClock.elapsedRealtime() - mPausedAt;
        mPausedAt = -1;
        if (!mAppStartReported) {
            mAppStartReported = true;
            return SessionState.APP_START;
        }
        // Strictly greater: paused at 100,000 ms and resumed at 1,900,000 ms is exactly 30 minutes
        // and stays RESUME; one millisecond more starts a session.
        if (pausedFor > SESSION_TIMEOUT_MS) {
            startSession();
            return SessionState.NEW_SESSION;
        }
        return SessionState.RESUME;
    }

    synchronized void onPause() {
        mPausedAt = SystemClock.elapsedRealtime();
    }

    private void startSession() {
        mStorage.setLong(KEY_SESSION_NUMBER, getSessionNumber() + 1);
        mStorage.setString(KEY_SESSION_ID, UUID.randomUUID().toString());
    }
}
