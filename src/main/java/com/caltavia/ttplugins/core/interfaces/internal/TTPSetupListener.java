/*
 * Receives the service map, whose getService looks up services by class, when setup completes.
 */
package com.caltavia.ttplugins.core.interfaces.internal;

import com.caltavia.ttplugins.core.TTPServiceManager;

public interface TTPSetupListener {
    void onSetupComplete(TTPServiceManager.ServiceMap serviceMap);
}
