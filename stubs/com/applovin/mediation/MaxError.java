// Stand-in for AppLovin MAX's error (com.applovin.mediation.MaxError): the message of a failed load or show.
package com.applovin.mediation;

/**
 * Only a message here; MAX's MaxError also gives an error code.
 */
public class MaxError {
    private final String message;

    public MaxError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
