/*
 * Empty marker interface; TTPClikInfoService implements it alongside ClikInfoUnityBridge.
 */
package com.caltavia.ttplugins.core.clikinfo;

public interface ClikOffer {
}
