/*
 * Connects a host activity to the expansion-file downloader library and exposes the download's
 * state for polling. Check stores the activity and asks the library to start
 * UnityDownloaderService; if a download is needed, it creates and connects a client stub on the UI
 * thread. Once the service answers in onServiceConnected, mRemoteService lets callers pause,
 * resume or abort, and the progress and state callbacks are cached for GetProgressInfo and
 * getDownloadState. On the first completed state the stub is disconnected and
 * UnityDownloaderActivity is launched. The activity reference and the launched flag are static, so
 * all instances share them.
 */
package com.unity3d.plugin.downloader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class UnityDownloaderClient implements IDownloaderClient {

    private static final String TAG = "UnityDownloaderClient";

    private IStub mDownloaderClientStub;
    private IDownloaderService mRemoteService;
    private DownloadProgressInfo progressInfo;
    public static boolean isComplete = false;
    /**
     * Starts at STATE_IDLE until the service's first state callback arrives, so callers polling
     * early see idle rather than an error.
     */
    private int mDownloadState = STATE_IDLE;
    private static Activity m_PlayerActivity;
    /**
     * Set to true once, on the first completed state, and never reset here; it suppresses exitApp
     * from then on.
     */
    private static boolean m_IsLoadedActivity;

    /**
     * 启动app
     */
    private void LaunchActivity()
    {
        Log.e(TAG,"LaunchActivity");

        // Uses the activity stored by Check, so Check must have run before any completed state
        // arrives.
        Intent intent = new Intent(m_PlayerActivity,UnityDownloaderActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        m_PlayerActivity.startActivity(intent);
    }

    @SuppressWarnings("unused")
    private static String LogObject(Object obj) {
        return (obj == null) ? null : obj.getClass().getName() + "<" + obj.hashCode() + ">";
    }

    public static void exitApp() {
        Log.d(TAG,"activity loaded - " + m_IsLoadedActivity + ", playerActivity - ");
        // Finishes the player activity only while the download activity has not been launched and
        // Check has stored an activity.
        if (!m_IsLoadedActivity && m_PlayerActivity != null) {
            Log.d(TAG,"exitApp: start");
            m_PlayerActivity.finish();
            Log.d(TAG,"exitApp: end");
        }
    }

    /**
     * 检测资源下载
     * @param _unityPlayerActivity
     */
    public void Check(Activity _unityPlayerActivity) {
        Log.e(TAG,"Check");
        m_PlayerActivity = _unityPlayerActivity;
        // Build PendingIntent used to open this activity from Notification
        try {
            // Targets the host activity's own class so that tapping the download notification
            // returns to it.
            Intent notifierIntent = new Intent(m_PlayerActivity, m_PlayerActivity.getClass());
            notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            notifierIntent.setAction(Intent.ACTION_MAIN);
            notifierIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            Log.e(TAG,"PendingIntent.FLAG_IMMUTABLE more ");
            // Android 12 and later require an explicit mutability flag on a PendingIntent, so
            // FLAG_IMMUTABLE is combined with FLAG_UPDATE_CURRENT.
            PendingIntent pendingIntent = PendingIntent.getActivity(m_PlayerActivity, 0, notifierIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

            // Start the download service (if required)
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(m_PlayerActivity,
                    pendingIntent, UnityDownloaderService.class);
            Log.e(TAG,"startResult:" + startResult + "  " + DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED);
            // If download has started, initialize this activity to show download progress
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                m_PlayerActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initializeDownloadUI();
                    }
                });
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    /**
     * 获取进度信息
     */
    public DownloadProgressInfo GetProgressInfo(){
        // Before any progress callback, callers get a placeholder with total 1 and progress 0
        // rather than null, so a percentage works out to 0.
        if(progressInfo==null)
            progressInfo = new DownloadProgressInfo(1,0,0,0);
        Log.e(TAG,"DownloadProgressInfo");
        return progressInfo;
    }

    public void abortDownload() {
        if (null != mRemoteService) {
            // The guard tests mRemoteService: between initializeDownloadUI and onServiceConnected
            // the stub exists but mRemoteService is still null. The same holds in resumeDownload
            // and pauseDownload.
            mRemoteService.requestAbortDownload();
        }
        Log.e(TAG,"abortDownload");
    }

    public int getDownloadState() {
        Log.e(TAG,"getDownloadState:" + mDownloadState);
        return mDownloadState;
    }

    public boolean getIsFinish(){
        Log.e(TAG,"getIsFinish");
        return isComplete;
    }

    public void initializeDownloadUI() {
        // The stub is bound to UnityDownloaderService; connect only starts binding, and
        // mRemoteService stays null until onServiceConnected runs.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, UnityDownloaderService.class);
        mDownloaderClientStub.connect(m_PlayerActivity);
        Log.e(TAG,"initializeDownloadUI");
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progressInfo) {
        this.progressInfo = progressInfo;
        // Shifting right by 8 divides by 256, so 2048 bytes logs as 8.
        Log.e(TAG,"onDownloadProgress:" + ((int) (progressInfo.mOverallProgress >> 8)));
        // For example, 512 of 2048 bytes gives 512*100/2048 = 25%.
        Log.e(TAG,"onDownloadProgress:" +  Long.toString(progressInfo.mOverallProgress*100/progressInfo.mOverallTotal) + "%");
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        mDownloadState = newState;
        Log.e(TAG,">>> onDownloadStateChanged:" + newState);
         if(newState==STATE_COMPLETED)
         {
             // Repeated completed callbacks launch the download activity only once.
             if(!m_IsLoadedActivity) {
                 m_IsLoadedActivity = true;
                 // The stub is disconnected before the launch, so no further callbacks reach this
                 // client.
                 mDownloaderClientStub.disconnect(m_PlayerActivity);
                 LaunchActivity();
             }
         }
    }
    
    /**恢复下载
     * @param setDownloadFlags 是否设置Wifi和移动网络 true 允许WIFI和移动网络 都下载
     */
    public void resumeDownload(boolean setDownloadFlags){
        if (null != mRemoteService) {
        	if(setDownloadFlags){
        		// When the argument is false, the service's current flags are left unchanged and
        		// only the resume request is sent.
        		mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
        	}
            mRemoteService.requestContinueDownload();
        }
        Log.e(TAG,"resumeDownload");
    }
    
    /**
     * 暂停下载
     */
    public void pauseDownload(){
    	if (null != mRemoteService) {
            mRemoteService.requestPauseDownload();
        }
    	Log.e(TAG,"pauseDownload");
    }
    
	@Override
	public void onServiceConnected(Messenger m) {
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		// Hands the service the stub's messenger so that progress and state updates are sent back
		// to this client.
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
		Log.e(TAG,"onServiceConnected");
	}
	public void onResume(){
		//游戏从后台返回前台
		if(null != mDownloaderClientStub) {
			// Reconnects the stub when the game comes back to the foreground, after onStop
			// disconnected it.
			mDownloaderClientStub.connect(m_PlayerActivity);
		}
		Log.e(TAG,"onResume");
	}
	public void onStop(){
		if(null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(m_PlayerActivity);
		}
		Log.e(TAG,"onStop");
	}

}
