/*
 * Exposes the banner controls the game calls: show, hide and a change of ad unit key.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface BannersUnityBridge {
    /** Lays the banner over the bottom of the activity and requests banners while it is shown. */
    void show();

    /** Takes the banner away and stops its requests. */
    void hide();

    /** A new ad unit key: while shown, the next banner comes from it and takes the current one's place. */
    void setAdKey(String adKey);
}
