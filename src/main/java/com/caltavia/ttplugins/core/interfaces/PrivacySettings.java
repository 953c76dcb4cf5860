package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.ConsentType;

public interface PrivacySettings extends TTIDProvider {
    void addListener(Listener listener);

    ConsentType getConsent();

    boolean isCcpaJurisdiction();

    String getVersion();

    interface Listener {
        void onConsentUpdate();
    }
}
