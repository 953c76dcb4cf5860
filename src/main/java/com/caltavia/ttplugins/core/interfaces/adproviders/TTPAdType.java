/*
 * Lists the ad types used to key history, revenue and show counts.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public enum TTPAdType { INTERSTITIALS, REWARDED_ADS, BANNERS, REWARDED_INTERSTITIAL, APP_OPEN }
