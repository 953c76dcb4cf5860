/*
 * Reads the privacy map once at construction and answers every consent question from the stored
 * ConsentType and CCPA flag.
 */
package com.caltavia.ttplugins.core.common;

import com.caltavia.ttplugins.core.enums.ConsentType;

import java.util.Map;

/**
 * The user's consent as the ad code reads it, built from the privacy module's map
 * (PrivacySettings.getPrivacyMap()): "consent" (a ConsentType or its name), "isCcpaJurisdiction" (Boolean),
 * "version" (String). An empty map (no privacy module) is a user outside the GDPR and CCPA who consents,
 * as the cross-promotion module treats one.
 */
public class TTPConsentData {
    private final ConsentType mConsent;
    private final boolean mCcpaJurisdiction;
    private final String mVersion;

    public TTPConsentData(Map<String, Object> privacyMap) {
        Object consent = privacyMap.get("consent");
        // Enum.valueOf throws IllegalArgumentException for a name that is not a ConsentType
        // constant.
        mConsent = consent == null ? null : ConsentType.valueOf(consent.toString());
        // Only a Boolean true counts; the string "true" or a missing key yields false.
        mCcpaJurisdiction = Boolean.TRUE.equals(privacyMap.get("isCcpaJurisdiction"));
        Object version = privacyMap.get("version");
        mVersion = version == null ? null : version.toString();
    }

    /** Not in the EU (NE), personalized ads accepted (PA), or no privacy module. */
    public boolean gotConsent() {
        return mConsent == null || mConsent == ConsentType.NE || mConsent == ConsentType.PA;
    }

    public boolean isUA() {
        return mConsent == ConsentType.UA;
    }

    /** An under-age user is also treated as child-directed. */
    public boolean tagForChildDirectedTreatment() {
        return isUA();
    }

    /**
     * A null consent (no privacy module) is outside the EU; any value other than NE is inside.
     */
    public boolean isInEU() {
        return mConsent != null && mConsent != ConsentType.NE;
    }

    /** The GDPR case: the user is in the EU and has answered. */
    public boolean shouldSetProvidersConsent() {
        // E.g. UNKNOWN: isInEU is true, gotConsent is false, and this is false, so provider
        // consent is left unset.
        return isInEU() && mConsent != ConsentType.UNKNOWN;
    }

    public boolean isCcpaJurisdiction() {
        return mCcpaJurisdiction;
    }

    public String getVersion() {
        return mVersion;
    }
}
