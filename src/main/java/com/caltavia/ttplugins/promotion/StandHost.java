/*
 * Receives one load result per loadAdUnits call, keyed by location name, plus impression and click
 * events.
 */
package com.caltavia.ttplugins.promotion;

/**
 * What the promotion page hears from its locations and its web view.
 */
public interface StandHost {
    /** A location's content, skin and ad unit files are ready on disk. */
    void onPromotionLoaded(String location);

    /**
     * Called instead of onPromotionLoaded when any required ad unit file fails to download.
     */
    void onPromotionLoadFailed(String location);

    /** The page on screen showed an ad unit; url is the ad unit's impression address. */
    void onImpression(String url);

    void onClick(String adUnitId);
}
