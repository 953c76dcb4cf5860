// Stand-in for the Google Play expansion-file downloader library (not served): the progress of a download.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;

    /** The time left and speed are part of the call; nothing here reads them, so they are not kept. */
    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }
}
