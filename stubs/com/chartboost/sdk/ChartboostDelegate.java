// Stand-in for the Chartboost ads SDK's delegate base class: the SDK's callbacks, each doing nothing until
// overridden.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public abstract class ChartboostDelegate {
    public void didInitialize() {}

    public void didCacheInterstitial(String location) {}

    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {}

    public void willDisplayInterstitial(String location) {}

    public void didDisplayInterstitial(String location) {}

    public void didClickInterstitial(String location) {}

    public void didCloseInterstitial(String location) {}

    public void didDismissInterstitial(String location) {}
}
