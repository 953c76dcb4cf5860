/*
 * Marker interface with no members, implemented by TTPClikInfoService.
 */
package com.caltavia.ttplugins.core.clikinfo;

public interface ClikInfoUnityBridge {
}
