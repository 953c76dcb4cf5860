package com.caltavia.ttplugins.core;

import com.caltavia.ttplugins.core.interfaces.GeoService;
import com.caltavia.ttplugins.core.interfaces.delegates.TTPGeoServiceDelegate;

/** Geo (country code) lookup; the fetch from the geo server is not written yet, so the geo stays unknown. */
public class TTPGeoService implements GeoService {
    private TTPGeoServiceDelegate mDelegate;

    public TTPGeoService(TTPServiceManager.ServiceMap serviceMap) {
    }

    @Override
    public void registerAnalyticsModule(TTPGeoServiceDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public String getGeo() {
        return null;
    }

    @Override
    public void connectToGEOServer() {
    }
}
