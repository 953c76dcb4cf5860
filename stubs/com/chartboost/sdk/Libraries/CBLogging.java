// Stand-in for the Chartboost ads SDK's logging settings: the log levels.
package com.chartboost.sdk.Libraries;

public class CBLogging {
    /**
     * Only ALL here; the SDK's Level also has NONE and INTEGRATION.
     */
    public enum Level { ALL }
}
