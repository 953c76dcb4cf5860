/*
 * Holds one Mintegral consent decision that could not be applied yet, so it can be replayed later.
 * The two-argument constructor is the CCPA form.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads;

import android.util.Log;

import androidx.annotation.Keep;

@Keep
class DefferedMintegralConsentRV {
    private final static String TAG = DefferedMintegralConsentRV.class.getSimpleName();
    public boolean gotConsent;
    public boolean isUA;
    public boolean isInEU;
    public boolean isCcpaJurisdiction;

    /**
     * CCPA form: isUA and isInEU keep their default false.
     */
    public DefferedMintegralConsentRV(boolean consent, boolean ccpa_jurisdiction) {
        Log.d(TAG, "DefferedMintegralConsentRV: ");
        gotConsent = consent;
        isCcpaJurisdiction = ccpa_jurisdiction;
    }

    public DefferedMintegralConsentRV(boolean consent, boolean ua, boolean in_eu, boolean ccpa_jurisdiction) {
        Log.d(TAG, "DefferedMintegralConsentRV:");
        gotConsent = consent;
        isUA = ua;
        isInEU = in_eu;
        isCcpaJurisdiction = ccpa_jurisdiction;
    }
}
