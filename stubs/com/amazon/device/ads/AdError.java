// Stand-in for Amazon Publisher Services' bid error (com.amazon.device.ads.AdError).
package com.amazon.device.ads;

/**
 * Only a message here; APS's AdError also gives an error code.
 */
public class AdError {
    private final String message;

    AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
