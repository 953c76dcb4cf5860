/*
 * Pushes the user's ad-consent choice into each mediated ad-network SDK, taking either a CCPA path
 * or a GDPR path on each call. A process-wide singleton remembers the last applied consent mode,
 * so a repeat call with the same consent value returns early. On the GDPR path each network setter
 * also logs a "forwardConsentMode" analytics event. AdMob gets only that event, with no SDK call.
 * Mintegral is handled differently: if its SDK has not finished loading, the choice is parked in a
 * static field. It must then be replayed through setDefferedMintegralConsent once the SDK is
 * ready.
 */
package com.privotec.ttplugins.tt_plugins_interstitials;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;

import com.adcolony.sdk.AdColonyAppOptions;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.facebook.ads.AdSettings;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter;
import com.google.ads.mediation.inmobi.InMobiConsent;
import com.ironsource.mediationsdk.IronSource;
import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.PersonalInfoManager;
import com.privotec.ttplugins.ttpcore.interfaces.Analytics;
import com.unity3d.ads.metadata.MetaData;
import com.vungle.mediation.VungleConsent;
import com.vungle.warren.Vungle;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class TTPForwardConsentInter {
    private static final String TAG = TTPForwardConsentInter .class.getSimpleName();

    /**
     * Created on the first sharedInstance call, and the constructor is private, so this is the
     * only instance handed out.
     */
    private static TTPForwardConsentInter instance;

    /* No-Consent: 0
       Consent: 1
     */
    private int mConsentMode;
    /**
     * The latest Mintegral choice still waiting to be applied, or null when none is pending. A
     * newer pending choice overwrites an older one, whichever jurisdiction it came from.
     */
    private static DefferedMintegralConsentInter mDefferedMintegralConsent = null;

    // Singleton
    public static TTPForwardConsentInter sharedInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (TTPForwardConsentInter.class) {
                if (instance == null) {
                    instance = new TTPForwardConsentInter();
                }
            }
        }

        return instance;
    }


    private TTPForwardConsentInter() {
        // -1 means nothing has been applied yet, so the first setConsent call always goes through
        // whatever its consent value.
        mConsentMode = -1;
    }


    protected void setConsent(Context context, boolean consent, boolean isUA, String consentStr, boolean isEUTraffic, Analytics analytics, boolean isCCPAJurisdiction) {
        // Returns early only when a mode is stored and matches. For example, stored 1 with consent
        // true returns, but stored 1 with consent false proceeds. The check looks at consent
        // alone, so a call that changes only isUA, isEUTraffic, consentStr or the CCPA flag is not
        // applied.
        if (mConsentMode != -1 && ((mConsentMode == 1) == consent)) {
            Log.d(TAG, "setConsent No need to set consent - consent has not changed.");
            return;
        }

        // Recorded before dispatching, so the next call compares against this value even if a
        // network setter throws.
        mConsentMode = consent ? 1 : 0;

        // CCPA takes precedence; when it is true, no GDPR setter runs and no analytics event is
        // logged.
        if (isCCPAJurisdiction) {
            setConsentCCPA(context, consent);
        } else {
            setConsentGDPR(context, consent, isUA, consentStr, isEUTraffic, analytics);
        }
    }

    /**
     * Covers seven networks; AppLovin, MoPub and InMobi get no CCPA signal on this path.
     */
    private void setConsentCCPA(Context context, boolean consent) {
        Log.d(TAG, "setConsentCCPA:: ");
        setConsentFacebookCCPA(consent);
        setConsentAdColonyCCPA(consent);
        setConsentIronSourceCCPA(consent);
        setConsentVungleCCPA(consent);
        setConsentUnityAdsCCPA(context, consent);
        setConsentMintegralCCPA(consent);
        setConsentFyberCCPA(consent);
    }

    private void setConsentGDPR(Context context, boolean consent, boolean isUA, String consentStr, boolean isEUTraffic, Analytics analytics) {
        Log.d(TAG, "setConsentGDPR:: ");
        setConsentApplovin(context, consent, isUA, isEUTraffic, analytics);
        setConsentIronSource(consent, isUA, isEUTraffic, analytics);
        setConsentVungle(consent, isUA, consentStr, isEUTraffic, analytics);
        setConsentUnityAds(context, consent, isUA, isEUTraffic, analytics);
        setConsentMopub(consent, isUA, isEUTraffic, analytics);
        setConsentAddColony(consent, isUA, consentStr, isEUTraffic, analytics);
        setConsentInMobi(consent, isUA, isEUTraffic, analytics);
        setConsentMintegral(context, consent, isUA, isEUTraffic, analytics);
        setConsentFyber(consent, isUA, isEUTraffic, analytics);
        // AdMob receives no SDK call here; only the analytics event records the choice for it.
        forwardConsentMode(analytics,"admob", isUA, consent, isEUTraffic);
    }

    /**
     * With null analytics nothing is logged. If building the JSON fails, the stack trace is
     * printed and the event is dropped. The payload stores isEUTraffic under "isConsentRequired"
     * and consent under "requestPersonalizedAds".
     */
    private void forwardConsentMode(Analytics analytics, String adNetwork, boolean isUnderAge, boolean consent, boolean isEUTraffic) {
        if (analytics != null) {
            try {
                JSONObject data = new JSONObject();
                data.put("adNetwork", adNetwork);
                data.put("isConsentRequired", isEUTraffic);
                data.put("isUnderAge", isUnderAge);
                data.put("requestPersonalizedAds", consent);

                analytics.logEvent(1L,
                        "forwardConsentMode",
                        data,
                        false,
                        true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void setConsentInMobi(boolean consent, boolean isUA, boolean isEUTraffic, Analytics analytics) {
        Log.d(TAG, "setConsentInMobi gotConsent " + (consent ? "YES" : "NO") + " isUA " + (isUA ? "YES" : "NO"));
        JSONObject consentObject = new JSONObject();
        try {
            consentObject.put("gdpr_consent_available", consent);
            // "gdpr" is always "1", even when isEUTraffic is false. If a put fails, the update is
            // still sent with whatever keys were added.
            consentObject.put("gdpr", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        InMobiConsent.updateGDPRConsent(consentObject);
        forwardConsentMode(analytics,"inmobi", isUA, consent, isEUTraffic);
    }

    private void setConsentAdColonyCCPA(boolean consent) {
        Log.d(TAG, "setConsentAdColonyCCPA gotConsent " + (consent ? "YES" : "NO"));
        // Changes the shared options object held by the AdColony mediation adapter; the CCPA
        // framework is always marked as required.
        AdColonyAppOptions appOptions = AdColonyMediationAdapter.getAppOptions();
        appOptions.setPrivacyFrameworkRequired("CCPA", true)
                .setPrivacyConsentString("CCPA", (consent ? "1" : "0"));
    }

    private void setConsentFacebookCCPA(boolean consent) {
        Log.d(TAG, "setConsentFacebookCCPA gotConsent " + (consent ? "YES" : "NO"));
        // Consent clears the data-processing options with an empty array. Without consent, the
        // "LDU" option is set with the two numeric arguments shown.
        if (consent) {
            AdSettings.setDataProcessingOptions(new String[]{});
        } else {
            AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 1, 1000);
        }
    }

        private void setConsentMopub(boolean consent, boolean isUA, boolean isEUTraffic, Analytics analytics) {
        Log.d(TAG, "setConsentMopub gotConsent " + (consent ? "YES" : "NO") + " isUA " + (isUA ? "YES" : "NO"));
        PersonalInfoManager manager = MoPub.getPersonalInformationManager();
        // When the manager is null, MoPub is left untouched but the analytics event is still
        // logged.
        if (manager != null) {
            if (consent) {
                manager.grantConsent();
            } else {
                manager.revokeConsent();
            }
        }
        forwardConsentMode(analytics,"mopub", isUA, consent, isEUTraffic);
    }

    private void setConsentApplovin(Context context, boolean consent, boolean isUA, boolean isEUTraffic, Analytics analytics) {
        Log.d(TAG, "setConsentApplovin gotConsent " + (consent ? "YES" : "NO") + " isUA " + (isUA ? "YES" : "NO"));
        AppLovinPrivacySettings.setHasUserConsent(consent, context);
        // The under-age flag is passed to AppLovin as its age-restricted-user setting.
        AppLovinPrivacySettings.setIsAgeRestrictedUser(isUA, context);
        forwardConsentMode(analytics,"applovin", isUA, consent, isEUTraffic);
    }

    private void setConsentVungle(boolean consent, boolean isUA, String consentStr, boolean isEUTraffic, Analytics analytics) {
        Log.d(TAG, "setConsentVungle gotConsent " + (consent ? "YES" : "NO") + " isUA " + (isUA ? "YES" : "NO"));

        // Falls back to consent message version "1.0" when none is given
        VungleConsent.updateConsentStatus(consent ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT,
                consentStr == null ? "1.0" : consentStr);

        forwardConsentMode(analytics,"vungle", isUA, consent, isEUTraffic);
    }

    private void setConsentVungleCCPA(boolean consent) {
        Log.d(TAG, "setConsentVungleCCPA gotConsent " + (consent ? "YES" : "NO"));
        // Reuses the same opted-in/opted-out enum as the GDPR call, but with no consent-message
        // version.
        Vungle.updateCCPAStatus(consent ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT);
    }

    private void setConsentUnityAds(Context context, boolean consent, boolean isUA, boolean isEUTraffic, Analytics analytics) {
        Log.d(TAG, "setConsentUnityAds gotConsent " + (consent ? "YES" : "NO") + " isUA " + (isUA ? "YES" : "NO"));
        MetaData gdprMetaData = new MetaData(context);
        // GDPR uses the key "gdpr.consent" while the CCPA setter uses "privacy.consent". The value
        // takes effect only after commit.
        gdprMetaData.set("gdpr.consent", consent);
        gdprMetaData.commit();
        forwardConsentMode(analytics,"unityads", isUA, consent, isEUTraffic);
    }

    private void setConsentUnityAdsCCPA(Context context, boolean consent) {
        Log.d(TAG, "setConsentUnityAdsCCPA gotConsent " + (consent ? "YES" : "NO"));
        MetaData gdprMetaData = new MetaData(context);
        gdprMetaData.set("privacy.consent", consent);
        gdprMetaData.commit();
    }

    private void setConsentIronSource(boolean consent, boolean isUA, boolean isEUTraffic, Analytics analytics) {
        Log.d(TAG, "setConsentIronSource gotConsent " + (consent ? "YES" : "NO") + " isUA " + (isUA ? "YES" : "NO"));
        IronSource.setConsent(consent);
        forwardConsentMode(analytics,"ironsource", isUA, consent, isEUTraffic);
    }

    private void setConsentIronSourceCCPA(boolean consent) {
        Log.d(TAG,"setConsentIronSourceCCPA gotConsent " + (consent ? "YES" : "NO"));
        // The value is inverted: consent true sends "NO" for do_not_sell, and consent false sends
        // "YES".
        IronSource.setMetaData("do_not_sell", consent ? "NO" : "YES");
    }

    /**
     * Applies the choice only when the SDK status is COMPLETED; otherwise it stores a
     * GDPR-flavoured pending entry and logs no event.
     */
    private void setConsentMintegral(Context context, boolean consent, boolean isUA, boolean isEUTraffic, Analytics analytics) {
        MIntegralSDK sdkInstance = MIntegralSDKFactory.getMIntegralSDK();
        if (sdkInstance.getStatus() == MIntegralSDK.PLUGIN_LOAD_STATUS.COMPLETED) {
            Log.d(TAG, "setConsentMintegral gotConsent " + (consent ? "YES" : "NO") + " isUA " + (isUA ? "YES" : "NO"));
            sdkInstance.setUserPrivateInfoType(context, "authority_all_info", consent ? 1 : 0);
            forwardConsentMode(analytics,"mintegral", isUA, consent, isEUTraffic);
            // Clearing the pending entry stops a later replay from applying a stale choice over
            // this one.
            mDefferedMintegralConsent = null;
        } else {
            // SDK not loaded yet; applied later via setDefferedMintegralConsent
            mDefferedMintegralConsent = new DefferedMintegralConsentInter(consent, isUA, isEUTraffic, false);
        }
    }

    private void setConsentMintegralCCPA(boolean consent) {
        MIntegralSDK sdkInstance = MIntegralSDKFactory.getMIntegralSDK();
        if (sdkInstance.getStatus() == MIntegralSDK.PLUGIN_LOAD_STATUS.COMPLETED) {
            Log.d(TAG, "setConsentMintegralCCPA gotConsent " + (consent ? "YES" : "NO"));
            // Do-not-track is the inverse of consent, so consent true turns tracking restriction
            // off.
            sdkInstance.setDoNotTrackStatus(!consent);
            mDefferedMintegralConsent = null;
        } else {
            // A CCPA pending entry keeps only the consent value; isUA and isInEU stay false.
            mDefferedMintegralConsent = new DefferedMintegralConsentInter(consent, true);
        }
    }

    /**
     * Replays the pending choice through the same setters. If the SDK is still not loaded, the
     * setter stores the choice again, so calling this later retries it. The CCPA branch ignores
     * context and analytics. mConsentMode is not touched here.
     */
    public void setDefferedMintegralConsent(Context context, Analytics analytics) {
        if (mDefferedMintegralConsent == null) {
            return;
        }
        Log.d(TAG, "setDefferedMintegralConsent:: ");
        if (mDefferedMintegralConsent.isCcpaJurisdiction) {
            setConsentMintegralCCPA(mDefferedMintegralConsent.gotConsent);
        } else {
            setConsentMintegral(context, mDefferedMintegralConsent.gotConsent, mDefferedMintegralConsent.isUA, mDefferedMintegralConsent.isInEU, analytics);
        }
    }

    /**
     * Being protected, it can be called directly, which skips the unchanged-consent check and does
     * not update mConsentMode.
     */
    protected void setConsentAddColony(boolean consent, boolean isUA, String consentStr, boolean isEUTraffic, Analytics analytics) {
        Log.d(TAG, "setConsentAddColony gotConsent " + (consent ? "YES" : "NO") + " isUA " + (isUA ? "YES" : "NO"));
        // Writes into the same shared options object that the CCPA setter modifies.
        AdColonyAppOptions ad_colony_options = AdColonyMediationAdapter.getAppOptions();
        // The consent string is "1" with consent and "0" without.
        ad_colony_options.setGDPRConsentString(consent ? "1" : "0");
        // GDPR-required is set from isEUTraffic, not from the consent value.
        ad_colony_options.setGDPRRequired(isEUTraffic);
        forwardConsentMode(analytics,"adcolony", isUA, consent, isEUTraffic);
    }

    /**
     * Public and callable on its own. Doing so logs the event but does not record the mode used by
     * setConsent's early return.
     */
    public void setConsentFyber(boolean consent, boolean isUA, boolean isEUTraffic, Analytics analytics) {
        Log.d(TAG, "setConsentFyber gotConsent " + (consent ? "YES" : "NO") + " isUA " + (isUA ? "YES" : "NO"));
        InneractiveAdManager.setGdprConsent(consent);
        forwardConsentMode(analytics,"fyber", isUA, consent, isEUTraffic);
    }

    public void setConsentFyberCCPA(boolean consent) {
        Log.d(TAG, "setConsentFyberCCPA gotConsent " + (consent ? "YES" : "NO"));
        // Sends one of two fixed US privacy strings that differ only in their third character,
        // chosen by consent.
        InneractiveAdManager.setUSPrivacyString(consent ? "1YNN" : "1YYN");
    }
}
