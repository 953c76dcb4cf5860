/*
 * Holds a Mintegral consent choice made before the Mintegral SDK finished loading, so it can be
 * replayed later. The two-argument constructor records a CCPA choice. The four-argument one
 * records a GDPR choice with under-age and EU flags.
 */
package com.privotec.ttplugins.tt_plugins_interstitials;

import android.util.Log;

import androidx.annotation.Keep;

@Keep
class DefferedMintegralConsentInter {

    private static final String TAG = DefferedMintegralConsentInter.class.getSimpleName();

    public boolean gotConsent;
    public boolean isCcpaJurisdiction;
    public boolean isUA;
    public boolean isInEU;

    public DefferedMintegralConsentInter(boolean consent, boolean ccpa) {
        Log.d(TAG, "DefferedMintegralConsentInter: ");
        this.gotConsent = consent;
        this.isCcpaJurisdiction = ccpa;
    }

    public DefferedMintegralConsentInter(boolean consent, boolean ua, boolean eu, boolean ccpa) {
        Log.d(TAG, "DefferedMintegralConsentInter:");
        this.gotConsent = consent;
        this.isUA = ua;
        this.isInEU = eu;
        this.isCcpaJurisdiction = ccpa;
    }
}
