/*
 * Fetches remote configuration as a JSONObject and registers RemoteValueReadyListener instances.
 */
package com.caltavia.ttplugins.core.interfaces;

import org.json.JSONObject;

public interface RemoteFetcher {
    JSONObject fetch();

    JSONObject fetchInternal();

    void registerToFetcher(Analytics.RemoteValueReadyListener listener);
}
