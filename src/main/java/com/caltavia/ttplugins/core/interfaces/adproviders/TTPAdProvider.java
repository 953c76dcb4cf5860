/*
 * Builds the interstitial and rewarded providers, reports the mediation's caching and showing
 * rules when there is no connectivity, and registers a TTPMediationListener. It also provides the
 * floor machinery: one shared TTPAdHistoryCollector and coordinators built from a
 * TTPFloorAdjustedConfiguration.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector;
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration;
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator;
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedConfiguration;
import com.caltavia.ttplugins.core.floorAdjusted.TTPFloorAdjustedCoordinator;

/** The ad-provider service (ClassPaths.AD_PROVIDER): consent, mediation start and the per-type providers. */
public interface TTPAdProvider {
    // The builders of the interstitial and rewarded ads providers come here with those providers.

    TTPInterstitialsProvider getNewInterstitialAdProvider();

    TTPRewardedAdsProvider getNewRewardedAdsProvider();

    boolean canCacheWithoutInternet();

    boolean canShowWithoutInternet();

    boolean shouldCacheOnShow();

    boolean shouldCacheOnAppResume();

    /**
     * Tells callers whether the mediation has started.
     */
    boolean isMediationInitiated();

    void register(TTPMediationListener mediationListener);

    /** The floor and no-floor ad units of the dynamic rewarded mode, from the "rewardedAds" config. */
    TTPDynamicModeAdUnitConfiguration getRvAdUnitConfig();

    /**
     * The coordinator's constructor also needs a Context and a collector, which the provider
     * supplies. The configuration alone picks the algorithm file and the ad type.
     */
    TTPDynamicModeCoordinator makeDynamicCoordinator(TTPFloorAdjustedConfiguration configuration);

    /** The one ad history of the ads, shared by every ad type. */
    TTPAdHistoryCollector getCollector();

    /**
     * Follows the same pattern for the floor-adjusted chain; the returned coordinator walks the
     * chain through next.
     */
    TTPFloorAdjustedCoordinator makeIterator(TTPFloorAdjustedConfiguration configuration);
}
