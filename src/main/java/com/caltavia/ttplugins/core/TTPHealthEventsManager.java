/*
 * Implements TTPIHealthEventsManager; its constructor takes the service map and configuration and
 * keeps neither, so building it has no effects.
 */
package com.caltavia.ttplugins.core;

import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.interfaces.TTPIHealthEventsManager;

/** Health events service; the build's callers use none of its members yet. */
public class TTPHealthEventsManager implements TTPIHealthEventsManager {
    public TTPHealthEventsManager(TTPServiceManager.ServiceMap serviceMap, TTPConfiguration configuration) {
    }
}
