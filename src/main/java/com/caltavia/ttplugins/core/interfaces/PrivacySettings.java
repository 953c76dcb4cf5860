/*
 * Provides consent state, CCPA jurisdiction, a version and a privacy map, and also the TTID;
 * listeners hear of consent updates.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.ConsentType;

import java.util.HashMap;

public interface PrivacySettings extends TTIDProvider {
    void addListener(Listener listener);

    ConsentType getConsent();

    boolean isCcpaJurisdiction();

    String getVersion();

    HashMap<String, Object> getPrivacyMap();

    interface Listener {
        void onConsentUpdate();
    }
}
