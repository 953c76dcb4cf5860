// Stand-in for the AppLovin SDK's settings (com.applovin.sdk.AppLovinSdkSettings): the test devices.
package com.applovin.sdk;

import java.util.ArrayList;
import java.util.List;

public class AppLovinSdkSettings {
    private List<String> testDeviceAdvertisingIds = new ArrayList<>();

    public void setTestDeviceAdvertisingIds(List<String> ids) {
        // The ids are never read here, so no device gets MAX's test ads.
        testDeviceAdvertisingIds = new ArrayList<>(ids);
    }
}
