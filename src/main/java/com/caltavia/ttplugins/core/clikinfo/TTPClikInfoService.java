/*
 * Implements both empty clik interfaces; its constructor takes the service map and stores nothing
 * from it.
 */
package com.caltavia.ttplugins.core.clikinfo;

import com.caltavia.ttplugins.core.TTPServiceManager;

/** Clik info service; the build's callers use none of its members yet. */
public class TTPClikInfoService implements ClikInfoUnityBridge, ClikOffer {
    public TTPClikInfoService(TTPServiceManager.ServiceMap serviceMap) {
    }
}
