// Stand-in for Google Play services' ApiException (com.google.android.gms.common.api): a failed call and its status code.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int mStatusCode;

    /**
     * Takes a bare status code, whereas Play services' ApiException is built from a Status.
     */
    public ApiException(int statusCode) {
        super("status " + statusCode);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
