package com.caltavia.ttplugins.core.interfaces;

/** How an interstitial is shown; TTP_INTER_NORMAL: as an interstitial of its own. */
public enum TTPInterstitialRvMode { TTP_INTER_NORMAL }
