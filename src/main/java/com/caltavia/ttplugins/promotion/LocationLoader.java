/*
 * Does the disk and package work for a location's ad units. loadFiles downloads each URL in an ad
 * unit's files array into its dir, using a new connector per file. isInstalled asks the activity's
 * package manager. PromotionLocation calls both, and calls loadFiles while it holds its adUnits
 * lock.
 */
package com.caltavia.ttplugins.promotion;

import android.content.pm.PackageManager;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;

/**
 * Loads what a location's ad units need: the files they require, and whether their apps are installed.
 */
public class LocationLoader {
    private final TTPAppInfo appInfo;
    private final TTPHttpConnectorFactory httpFactory;
    private final TTPFileUtils fileUtils = new TTPFileUtils();

    public LocationLoader(TTPAppInfo appInfo, TTPServiceManager.ServiceMap serviceMap) {
        this.appInfo = appInfo;
        this.httpFactory = serviceMap.getService(TTPHttpConnectorFactory.class);
    }

    /** Downloads the ad unit's missing files (all of them if redownload); false if one fails. */
    public boolean loadFiles(AdUnit adUnit, boolean redownload) {
        // The directory is made before any download so startDownload always has a target.
        fileUtils.makeDir(adUnit.dir);
        for (int i = 0; i < adUnit.files.length(); i++) {
            String url = adUnit.files.optString(i);
            // Example with three files, the second already on disk and redownload false: the first
            // downloads, the second is skipped and the third downloads. If the first fails, the
            // method returns false at once and the other two are never tried.
            if ((redownload || !fileUtils.isFileExist(adUnit.localPath(url)))
                    && !httpFactory.createHttpConnector().startDownload(url, adUnit.dir))
                return false;
        }
        return true;
    }

    public boolean isInstalled(String appId) {
        try {
            // Only whether the lookup succeeds matters; flags 0 asks for no extra package details,
            // and an unknown package throws NameNotFoundException.
            appInfo.getActivity().getPackageManager().getPackageInfo(appId, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
