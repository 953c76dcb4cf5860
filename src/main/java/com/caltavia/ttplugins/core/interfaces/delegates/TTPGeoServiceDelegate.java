/*
 * Has one callback, which receives a fetched geo code as a string.
 */
package com.caltavia.ttplugins.core.interfaces.delegates;

public interface TTPGeoServiceDelegate {
    void onGeoFetched(String geoCode);
}
