/*
 * Reads one ad unit entry into final fields at construction, resolves where each of its files is
 * kept, and hasFiles checks every one of them on disk.
 */
package com.caltavia.ttplugins.promotion;

import com.caltavia.ttplugins.core.common.TTPFileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One promoted app on a location's page, as content.json gives it: {"id", "appId", "impressionUrl",
 * "files": [urls]}. The files it requires are kept in its own folder, under the URLs' last path segments.
 */
public class AdUnit {
    public final String id;
    public final String appId;
    public final String impressionUrl;
    public final JSONArray files;
    public final boolean requiresFiles;
    public final String dir;
    final JSONObject json;
    private final TTPFileUtils fileUtils;

    public AdUnit(JSONObject json, String adUnitsDir, TTPFileUtils fileUtils) {
        this.json = json;
        this.fileUtils = fileUtils;
        id = json.optString("id");
        appId = json.optString("appId");
        // A missing impressionUrl stays null, unlike id and appId, which become empty strings.
        impressionUrl = json.optString("impressionUrl", null);
        files = json.optJSONArray("files") != null ? json.optJSONArray("files") : new JSONArray();
        requiresFiles = files.length() > 0;
        // The directory is joined without a separator, so it is expected to end with one: "units/"
        // and id "a1" give "units/a1".
        dir = adUnitsDir + id;
    }

    /** Where the file at this address is kept. */
    public String localPath(String url) {
        // Keeps what follows the last slash, so "a/b/img.png" gives dir + "/img.png". A URL with
        // no slash is kept whole, because lastIndexOf returns -1.
        return dir + "/" + url.substring(url.lastIndexOf('/') + 1);
    }

    public boolean hasFiles() {
        for (int i = 0; i < files.length(); i++)
            if (!fileUtils.isFileExist(localPath(files.optString(i)))) return false;
        // An empty file list passes at once, consistent with requiresFiles being false.
        return true;
    }
}
