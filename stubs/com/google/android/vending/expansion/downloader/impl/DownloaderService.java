// Stand-in for the Google Play expansion-file downloader library's service base (not served). Before a
// download it asks the store's licence server; that server is stood in for here and always refuses, so
// a started service ends in STATE_FAILED_UNLICENSED. Requests arrive through its messenger; states go
// to the client's messenger.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

public abstract class DownloaderService extends Service implements IDownloaderService {
    private static final String TAG = "DownloaderService";
    private Messenger mClient;
    private int mState = IDownloaderClient.STATE_IDLE;
    private int mFlags;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_ABORT_DOWNLOAD: requestAbortDownload(); break;
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD: requestPauseDownload(); break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD: requestContinueDownload(); break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS: setDownloadFlags(msg.arg1); break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE: onClientUpdated(msg.replyTo); break;
            }
        }
    });

    /** The app's licensing public key (base64). */
    public abstract String getPublicKey();

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mClient = null; // the client is gone until it binds again and sends its messenger
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // fetch runs at once on the main thread here; the library's service does its work on a
        // worker thread.
        fetch();
        return START_NOT_STICKY;
    }

    /** Stands for the store's licence server, asked with the app's public key: it always refuses. */
    private static boolean isLicensed(String publicKey) {
        return false;
    }

    private void fetch() {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        if (!isLicensed(getPublicKey())) setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    private void setState(int state) {
        mState = state;
        if (mClient == null) return;
        try {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            Log.w(TAG, "client gone", e);
        }
    }

    @Override
    public void requestAbortDownload() {
        setState(IDownloaderClient.STATE_FAILED_CANCELED);
        stopSelf();
    }

    @Override
    public void requestPauseDownload() {
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    @Override
    public void requestContinueDownload() {
        fetch();
    }

    @Override
    public void setDownloadFlags(int flags) {
        // Nothing reads the flags in this stub; the library uses them to allow downloads over
        // cellular.
        mFlags = flags;
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        mClient = clientMessenger;
        setState(mState);
    }
}
