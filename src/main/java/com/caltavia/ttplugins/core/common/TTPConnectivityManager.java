/*
 * Keeps a last-known connected flag, seeded from TTPUtils.isNetworkAvailable and updated by a
 * default-network callback registered at construction. Only real flips are forwarded, first to the
 * registered listeners, then to the Unity core delegate. isConnectedToTheInternet instead polls
 * the current state and reports each answer to the delegate without touching the cached flag.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.unity.TTPUnityCoreDelegate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Watches the default network; a change goes to the listeners and to Unity through the core delegate. */
public class TTPConnectivityManager {
    public interface Listener {
        void onConnectivityChanged(boolean isConnected);
    }

    private final Activity mActivity;
    private final TTPUnityCoreDelegate mCoreDelegate;
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private boolean mConnected;

    public TTPConnectivityManager(Activity activity, TTPServiceManager.ServiceMap serviceMap) {
        mActivity = activity;
        // Looked up once here; a delegate placed in the service map later is never seen.
        mCoreDelegate = serviceMap.getService(TTPUnityCoreDelegate.class);
        mConnected = TTPUtils.isNetworkAvailable(activity);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                changed(true);
            }

            @Override
            public void onLost(Network network) {
                changed(false);
            }
        });
    }

    /**
     * Synchronized because network callbacks arrive on a system thread, not the caller's, so two
     * events can't dispatch at once.
     */
    private synchronized void changed(boolean connected) {
        // Drops repeats: an onAvailable while already connected, e.g. when the default network
        // moves from Wi-Fi to mobile data, causes no call.
        if (connected == mConnected) return;
        mConnected = connected;
        Log.d("TTPConnectivityManager", "connectivity changed: " + connected);
        for (Listener listener : mListeners) listener.onConnectivityChanged(connected);
        mCoreDelegate.onConnectivityStatusChanged(connected);
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public boolean isConnectedToTheInternet() {
        boolean connected = TTPUtils.isNetworkAvailable(mActivity);
        mCoreDelegate.onInternetConnectionCheckFinished(connected);
        return connected;
    }
}
