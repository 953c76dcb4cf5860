/*
 * Measures foreground time by listening to TTPAppLifeCycleMgr: a resume notes the start, and a
 * pause adds the elapsed stretch to the session counter and to the stored total. The getters add
 * the stretch still running, so they are current mid-play.
 */
package com.caltavia.ttplugins.core.common;

import android.os.SystemClock;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

/** Play time in the foreground: in all (kept in local storage) and in the current session. */
public class TTPGameTimeManager {
    private static final String KEY_TOTAL_MS = "ttpTotalGameTimeMs";
    private final TTPLocalStorage mStorage;
    private long mResumedAt = -1;
    private long mSessionMs;

    public TTPGameTimeManager(TTPServiceManager.ServiceMap serviceMap) {
        mStorage = serviceMap.getService(TTPLocalStorage.class);
        TTPAppLifeCycleMgr lifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);
        lifeCycleMgr.register(new AppLifeCycleOptionalListener() {
            @Override
            public void onResume(TTPSessionMgr.SessionState state) {
                synchronized (TTPGameTimeManager.this) {
                    // The state comes from TTPSessionMgr, which ran before this listener, so a
                    // session timeout also restarts the session timer.
                    if (TTPSessionMgr.isNewSession(state)) mSessionMs = 0;
                    mResumedAt = SystemClock.elapsedRealtime();
                }
            }

            @Override
            public void onPaused() {
                synchronized (TTPGameTimeManager.this) {
                    // E.g. resumed at 10,000 ms and paused at 70,000 ms adds 60,000 to both
                    // counts; a pause without a prior resume adds 0.
                    long ran = running();
                    mSessionMs += ran;
                    mStorage.setLong(KEY_TOTAL_MS, mStorage.getLong(KEY_TOTAL_MS, 0) + ran);
                    mResumedAt = -1;
                }
            }
        });
    }

    private long running() {
        return mResumedAt < 0 ? 0 : SystemClock.elapsedRealtime() - mResumedAt;
    }

    public synchronized long getTotalGameTimeInSecs() {
        // Integer division truncates: 1,999 ms reads as 1 second.
        return (mStorage.getLong(KEY_TOTAL_MS, 0) + running()) / 1000;
    }

    public synchronized long getTotalSessionTimeInSecs() {
        return (mSessionMs + running()) / 1000;
    }
}
