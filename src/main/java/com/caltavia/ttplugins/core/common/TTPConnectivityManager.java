package com.caltavia.ttplugins.core.common;

import android.app.Activity;

import com.caltavia.ttplugins.core.TTPServiceManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Connectivity service; watching the network for changes is not written yet. */
public class TTPConnectivityManager {
    public interface Listener {
        void onConnectivityChanged(boolean isConnected);
    }

    private final Activity mActivity;
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    public TTPConnectivityManager(Activity activity, TTPServiceManager.ServiceMap serviceMap) {
        mActivity = activity;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public boolean isConnectedToTheInternet() {
        return TTPUtils.isNetworkAvailable(mActivity);
    }
}
