// Stand-in for AppLovin MAX's answer of one network in a waterfall (com.applovin.mediation.MaxNetworkResponseInfo).
package com.applovin.mediation;

public class MaxNetworkResponseInfo {
    private final MaxMediatedNetworkInfo mediatedNetwork;
    private final long latencyMillis;

    public MaxNetworkResponseInfo(MaxMediatedNetworkInfo mediatedNetwork, long latencyMillis) {
        this.mediatedNetwork = mediatedNetwork;
        this.latencyMillis = latencyMillis;
    }

    public MaxMediatedNetworkInfo getMediatedNetwork() {
        return mediatedNetwork;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }
}
