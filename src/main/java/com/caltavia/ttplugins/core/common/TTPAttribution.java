/*
 * Constructed from the service map and configuration; the constructor stores neither and does
 * nothing else.
 */
package com.caltavia.ttplugins.core.common;

import com.caltavia.ttplugins.core.TTPServiceManager;

/** Attribution data service; the build's callers use none of its members yet. */
public class TTPAttribution {
    public TTPAttribution(TTPServiceManager.ServiceMap serviceMap, TTPConfiguration configuration) {
    }
}
