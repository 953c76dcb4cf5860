/*
 * Builds HttpConnector instances that all share one scheme, chosen once at construction.
 */
package com.caltavia.ttplugins.core.common.httpconnector;

/** Makes HTTP connectors; addresses given without a scheme get https:// or http:// as set here. */
public class TTPHttpConnectorFactory {
    private final boolean mHttps;

    public TTPHttpConnectorFactory(boolean https) {
        mHttps = https;
    }

    public HttpConnector createHttpConnector() {
        // The scheme is applied only to addresses that lack "://".
        return new HttpConnector(mHttps ? "https://" : "http://");
    }
}
