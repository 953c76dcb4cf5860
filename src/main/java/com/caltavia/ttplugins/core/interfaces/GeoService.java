/*
 * Supplies the country code: getGeo returns the known code or null, and connectToGEOServer fetches
 * it.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.interfaces.delegates.TTPGeoServiceDelegate;

public interface GeoService {
    void registerAnalyticsModule(TTPGeoServiceDelegate delegate);

    /** The known country code, or null. */
    String getGeo();

    /** Blocking fetch from the geo server. */
    void connectToGEOServer();
}
