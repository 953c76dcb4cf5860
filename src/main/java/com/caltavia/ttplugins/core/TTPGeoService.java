/*
 * Fetches the user's country code from the server named in the global config, stores it under
 * ttpGeo, and hands it to the delegate set through registerAnalyticsModule. getGeo only reads
 * storage, so it returns the last stored code, or null before any fetch succeeded.
 */
package com.caltavia.ttplugins.core;

import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.interfaces.GeoService;
import com.caltavia.ttplugins.core.interfaces.delegates.TTPGeoServiceDelegate;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Geo (country code) lookup: a GET to the "global" config's geoServerUrl answers {"country": code}; the code is
 * kept in local storage and the registered delegate is told.
 */
public class TTPGeoService implements GeoService {
    private static final String TAG = "TTPGeoService";
    private static final String KEY_GEO = "ttpGeo";
    private final TTPServiceManager.ServiceMap mServiceMap;
    private final TTPLocalStorage mStorage;
    /**
     * Null until registerAnalyticsModule is called; a later registration replaces the earlier
     * delegate.
     */
    private TTPGeoServiceDelegate mDelegate;

    public TTPGeoService(TTPServiceManager.ServiceMap serviceMap) {
        mServiceMap = serviceMap;
        mStorage = serviceMap.getService(TTPLocalStorage.class);
    }

    @Override
    public void registerAnalyticsModule(TTPGeoServiceDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public String getGeo() {
        return mStorage.getString(KEY_GEO);
    }

    @Override
    public void connectToGEOServer() {
        // optString gives an empty string when the config has no geoServerUrl.
        String url = ((TTPServiceManager) mServiceMap.getService(TTPServiceManager.class)).getGlobalConfiguration()
                .optString("geoServerUrl");
        String body = ((TTPHttpConnectorFactory) mServiceMap.getService(TTPHttpConnectorFactory.class))
                .createHttpConnector().startDownload(url, (Map<String, String>) null);
        String geo = null;
        try {
            if (body != null) geo = new JSONObject(body).getString("country");
        } catch (JSONException e) {
            Log.w(TAG, "connectToGEOServer: " + e.getMessage());
        }
        // Reached when the body is null, is not a JSON object, or lacks "country"; e.g. a body of
        // {} throws in getString and lands here.
        if (geo == null) {
            Log.w(TAG, "connectToGEOServer: no geo from " + url);
            // A failed fetch still ends the delegate's wait, with the code kept from before.
            geo = getGeo();
            // With nothing stored either, the delegate is not called for this attempt.
            if (geo == null) return;
        }
        mStorage.setString(KEY_GEO, geo);
        if (mDelegate != null) mDelegate.onGeoFetched(geo);
    }
}
