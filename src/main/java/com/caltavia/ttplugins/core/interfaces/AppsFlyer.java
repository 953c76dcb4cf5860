package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.TTPMediationType;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData;

public interface AppsFlyer {
    void reportAccumulatedAdRevenue(float revenue);

    void reportAdView(TTPMediationType mediationType, String adType, String adNetwork, TTPILRDData ilrdData);
}
