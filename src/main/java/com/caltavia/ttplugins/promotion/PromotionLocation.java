/*
 * Holds one location's parsed content and decides when it can be shown. fromJson fills skinUrl and
 * adUnits. loadAdUnits downloads the files those units need through LocationLoader and reports the
 * result to a StandHost. isReady checks the disk, and toJson with onInstalledAppsUpdated rewrites
 * content.json with fresh install flags. Every read or change of adUnits locks on the list itself,
 * and PromotionWebView.find does the same, so the web view can look up units while a reload
 * replaces them. The caller must assign location before isReady or onInstalledAppsUpdated can
 * succeed.
 */
package com.caltavia.ttplugins.promotion;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One promotion location (e.g. "moreApps"): its content.json ({"skinUrl", "adUnits": [...]}), the skin
 * that the page kept in promoDir/location shows, and its ad units with their files (promoDir/adUnits/id).
 */
public class PromotionLocation {
    public final String promoDir;
    public String location;
    public String skinUrl;
    public final ArrayList<AdUnit> adUnits = new ArrayList<>();
    public final TTPFileUtils fileUtils = new TTPFileUtils();
    public final TTPHttpConnectorFactory httpFactory;
    public final StandHost host;
    private final LocationLoader loader;

    public PromotionLocation(TTPServiceManager.ServiceMap serviceMap, LocationLoader loader, StandHost host) {
        TTPAppInfo appInfo = serviceMap.getService(TTPAppInfo.class);
        // This is the shared root: each location's folder and the common adUnits folder sit below
        // it.
        this.promoDir = appInfo.getCacheDir() + "/" + "ttpsdk/promoPage/";
        this.httpFactory = serviceMap.getService(TTPHttpConnectorFactory.class);
        this.loader = loader;
        this.host = host;
    }

    /** Reads content.json; false when it names no skin or no ad units list. */
    public boolean fromJson(JSONObject json) throws JSONException {
        skinUrl = json.optString("skinUrl");
        JSONArray units = json.optJSONArray("adUnits");
        // optString returns an empty string for a missing skinUrl, so a missing and an empty value
        // both reject the JSON, and in that case the current adUnits are left untouched.
        if (skinUrl.isEmpty() || units == null) return false;
        synchronized (adUnits) {
            // Clearing and refilling under one lock means readers never see a mix of old and new
            // units. A JSONException from getJSONObject partway through leaves the list only
            // partly filled.
            adUnits.clear();
            for (int i = 0; i < units.length(); i++)
                adUnits.add(new AdUnit(units.getJSONObject(i), promoDir + "adUnits/", fileUtils));
        }
        return true;
    }

    /** content.json as written for the page: what was read, each ad unit marked "installed" or not. */
    public JSONObject toJson() {
        try {
            JSONArray units = new JSONArray();
            synchronized (adUnits) {
                for (AdUnit adUnit : adUnits)
                    units.put(adUnit.json.put("installed", loader.isInstalled(adUnit.appId)));
            }
            return new JSONObject().put("skinUrl", skinUrl).put("adUnits", units);
        } catch (JSONException e) {
            // A JSONException gives null, which onInstalledAppsUpdated treats as nothing to write.
            return null;
        }
    }

    /** Written to disk with every ad unit's files. */
    public boolean isReady() {
        // location is null until the caller assigns it, and without content.json on disk a
        // location is never ready.
        if (location == null || !fileUtils.isFileExist(promoDir + location + "/content.json")) return false;
        synchronized (adUnits) {
            for (AdUnit adUnit : adUnits)
                if (adUnit.requiresFiles && !adUnit.hasFiles()) return false;
            // An empty unit list counts as not ready even when every file check passed.
            return !adUnits.isEmpty();
        }
    }

    /** Fetches the files the ad units require, then tells the listener (the host when null). */
    public void loadAdUnits(String location, boolean redownload, StandHost listener) {
        // A null listener routes the result to the host given at construction.
        StandHost to = listener != null ? listener : host;
        boolean loaded = true;
        synchronized (adUnits) {
            for (AdUnit adUnit : adUnits)
                if (adUnit.requiresFiles && !loader.loadFiles(adUnit, redownload)) {
                    loaded = false;
                    break;
                }
        }
        // The callback runs after the lock is released, on whichever thread called loadAdUnits.
        if (loaded) to.onPromotionLoaded(location);
        else to.onPromotionLoadFailed(location);
    }

    /** Rewrites the shown content.json, so the page knows which promoted apps are now installed. */
    public void onInstalledAppsUpdated() {
        // Only a ready location is rewritten, so this never creates a content.json that was not
        // already saved.
        JSONObject json = isReady() ? toJson() : null;
        if (json != null) fileUtils.saveStringToFile(promoDir + location + "/content.json", json.toString());
    }
}
