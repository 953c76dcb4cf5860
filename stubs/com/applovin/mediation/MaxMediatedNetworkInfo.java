// Stand-in for AppLovin MAX's mediated network (com.applovin.mediation.MaxMediatedNetworkInfo): its adapter.
package com.applovin.mediation;

public class MaxMediatedNetworkInfo {
    private final String adapterClassName;

    public MaxMediatedNetworkInfo(String adapterClassName) {
        this.adapterClassName = adapterClassName;
    }

    public String getAdapterClassName() {
        return adapterClassName;
    }
}
