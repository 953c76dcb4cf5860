/*
 * Banners adds nothing to the show, hide and ad key calls of BannersUnityBridge.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface Banners extends BannersUnityBridge {
}
