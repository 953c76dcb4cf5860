// Stand-in for the AppsFlyer SDK's DeepLinkResult: the status of a resolution, the resolved link (its
// values as JSON) when found, and the error when it failed.
package com.appsflyer.deeplink;

import org.json.JSONObject;

public class DeepLinkResult {
    public enum Status { FOUND, NOT_FOUND, ERROR }

    public enum Error { UNEXPECTED }

    private final Status status;
    private final JSONObject deepLink;
    private final Error error;

    public DeepLinkResult(Status status, JSONObject deepLink, Error error) {
        this.status = status;
        this.deepLink = deepLink;
        this.error = error;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * A JSONObject here; the AppsFlyer SDK returns a DeepLink object.
     */
    public JSONObject getDeepLink() {
        return deepLink;
    }

    public Error getError() {
        return error;
    }
}
