/*
 * Passes the given TTPConsentData to the ad networks, using a Context.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.content.Context;

import com.caltavia.ttplugins.core.common.TTPConsentData;

/** Hands the user's consent to the ad networks. */
public interface TTPForwardConsent {
    void setConsent(Context context, TTPConsentData consentData);
}
