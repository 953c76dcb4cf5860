/*
 * Pushes one user consent decision to several ad network SDKs, taking either a CCPA path or a GDPR
 * path on each call. On the GDPR path, each network's settings are also reported as an analytics
 * event. A lazily created singleton remembers the last applied consent value, so repeated calls
 * with the same value do nothing. Mintegral is configured only once its SDK reports loading
 * complete. Until then the decision is parked in a static record, and setDefferedMintegralConsent
 * must be called later to replay it.
 */
package com.privotec.ttplugins.tt_plugins_rewardedads;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;

import com.adcolony.sdk.AdColonyAppOptions;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.facebook.ads.AdSettings;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.ads.mediation.adcolony.AdColonyMediationAdapter;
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
public class TTPForwardConsentRV {
    private static final String TAG = TTPForwardConsentRV.class.getSimpleName();

    /**
     * Created on the first sharedInstance call and then shared by every caller.
     */
    private static TTPForwardConsentRV        instance                 = null;
    /**
     * Last applied consent as 1 or 0; -1 means nothing has been applied yet, so the first
     * setConsent call always goes through.
     */
    private        int                 mConsentMode             = -1;
    /**
     * At most one pending Mintegral decision: a newer deferral replaces an older one, and a
     * successful Mintegral call clears it.
     */
    private static DefferedMintegralConsentRV mDefferedMintegralConsent = null;

    private TTPForwardConsentRV() {

    }

    /**
     * Logs a JSON event with the network name, isConsentRequired (callers pass the EU traffic
     * flag), isUnderAge and requestPersonalizedAds (callers pass the consent flag). A null
     * analytics sends nothing, and a JSON error is printed and dropped, so a failed event never
     * stops the consent calls.
     */
    private void forwardConsentMode(Analytics analytics, String networkName, boolean isUnderAge, boolean requestPersonalizedAds, boolean isConsentRequired) {
        if (null != analytics) {
            try {
                JSONObject value = new JSONObject();

                value.put("adNetwork", networkName);
                value.put("isConsentRequired", isConsentRequired);
                value.put("isUnderAge", isUnderAge);
                value.put("requestPersonalizedAds", requestPersonalizedAds);

                analytics.logEvent(1L, "forwardConsentMode", value, false, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void setConsentAdColonyCCPA(boolean consent) {
        Log.d(TAG, "setConsentAdColonyCCPA gotConsent " + (consent ? "YES" : "NO"));
        AdColonyAppOptions adColonyAppOptions = AdColonyMediationAdapter.getAppOptions();
        // CCPA is marked as required before the consent string is set, "1" with consent and "0"
        // without.
        adColonyAppOptions.setPrivacyFrameworkRequired("CCPA", true);
        adColonyAppOptions.setPrivacyConsentString("CCPA", consent ? "1" : "0");
    }

    private void setConsentApplovin(Context context, boolean consent, boolean isUnderAge, boolean isEUTraffic, Analytics analytics) {
        Log.d(TAG, "setConsentApplovin gotConsent " + (consent ? "YES" : "NO") + " isUA " + (isUnderAge ? "YES" : "NO"));
        AppLovinPrivacySettings.setHasUserConsent(consent, context);
        AppLovinPrivacySettings.setIsAgeRestrictedUser(isUnderAge, context);
        // The SDK receives only consent and the age flag; the EU flag goes only into the event.
        forwardConsentMode(analytics, "applovin", isUnderAge, consent, isEUTraffic);
    }

    /**
     * Applies CCPA flags to seven networks. Unlike the GDPR path, it takes no age flag, vendor
     * string or analytics, so no events are logged.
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

    private void setConsentFacebookCCPA(boolean consent) {
        Log.d(TAG, "setConsentFacebookCCPA gotConsent " + (consent ? "YES" : "NO"));
        // Consent clears the data processing options with an empty array; no consent sets the
        // "LDU" option together with the two numeric arguments this overload takes.
        if (consent) {
            AdSettings.setDataProcessingOptions(new String[] { });
        } else {
            AdSettings.setDataProcessingOptions(new String[] { "LDU" }, 1, 1000);
        }
    }

    /**
     * Configures eight networks in turn, each logging its own event. It then logs one more event
     * for admob, which gets no SDK call here.
     */
    private void setConsentGDPR(Context context, boolean consent, boolean isUnderAge, String vendorConsent, boolean isEUTraffic, Analytics analytics) {
        Log.d(TAG, "setConsentGDPR:: ");
        setConsentApplovin(context, consent, isUnderAge, isEUTraffic, analytics);
        setConsentIronSource(consent, isUnderAge, isEUTraffic, analytics);
        setConsentVungle(consent, isUnderAge, vendorConsent, isEUTraffic, analytics);
        setConsentUnityAds(context, consent, isUnderAge, isEUTraffic, analytics);
        setConsentMopub(consent, isUnderAge, isEUTraffic, analytics);
        setConsentAddColony(consent, isUnderAge, vendorConsent, isEUTraffic, analytics);
        setConsentMintegral(context, consent, isUnderAge, isEUTraffic, analytics);
        setConsentFyber(consent, isUnderAge, isEUTraffic, analytics);
        forwardConsentMode(analytics, "admob", isUnderAge, consent, isEUTraffic);
    }

    private void setConsentIronSource(boolean consent, boolean isUnderAge, boolean isEUTraffic, Analytics analytics) {
        Log.d(TAG, "setConsentIronSource gotConsent " + (consent ? "YES" : "NO") + " isUA " + (isUnderAge ? "YES" : "NO"));
        IronSource.setConsent(consent);
        forwardConsentMode(analytics, "ironsource", isUnderAge, consent, isEUTraffic);
    }

    private void setConsentIronSourceCCPA(boolean consent) {
        Log.d(TAG, "setConsentIronSourceCCPA gotConsent " + (consent ? "YES" : "NO"));
        // The value is inverted: consent gives do_not_sell "NO", and no consent gives "YES".
        IronSource.setMetaData("do_not_sell", consent ? "NO" : "YES");
    }

    private void setConsentMintegral(Context context, boolean consent, boolean isUnderAge, boolean isEUTraffic, Analytics analytics) {
        MIntegralSDK mtgSdk = MIntegralSDKFactory.getMIntegralSDK();
        // Only a loaded SDK is configured. Before that, the full decision is stored with
        // isCcpaJurisdiction false, so the replay takes this GDPR branch again.
        if (mtgSdk.getStatus() == MIntegralSDK.PLUGIN_LOAD_STATUS.COMPLETED) {
            Log.d(TAG, "setConsentMintegral gotConsent " + (consent ? "YES" : "NO") + " isUA " + (isUnderAge ? "YES" : "NO"));
            mtgSdk.setUserPrivateInfoType(context, "authority_all_info", consent ? 1 : 0);
            forwardConsentMode(analytics, "mintegral", isUnderAge, consent, isEUTraffic);
            mDefferedMintegralConsent = null;
        } else {
            mDefferedMintegralConsent = new DefferedMintegralConsentRV(consent, isUnderAge, isEUTraffic, false);
        }
    }

    private void setConsentMintegralCCPA(boolean consent) {
        MIntegralSDK mtgSdk = MIntegralSDKFactory.getMIntegralSDK();
        if (mtgSdk.getStatus() == MIntegralSDK.PLUGIN_LOAD_STATUS.COMPLETED) {
            Log.d(TAG, "setConsentMintegralCCPA gotConsent " + (consent ? "YES" : "NO"));
            // Do-not-track is the inverse of consent.
            mtgSdk.setDoNotTrackStatus(!consent);
            mDefferedMintegralConsent = null;
        } else {
            // Stored with the CCPA flag true, so setDefferedMintegralConsent routes back to this
            // method.
            mDefferedMintegralConsent = new DefferedMintegralConsentRV(consent, true);
        }
    }

    private void setConsentMopub(boolean consent, boolean isUnderAge, boolean isEUTraffic, Analytics analytics) {
        Log.d(TAG, "setConsentMopub gotConsent " + (consent ? "YES" : "NO") + " isUA " + (isUnderAge ? "YES" : "NO"));
        PersonalInfoManager manager = MoPub.getPersonalInformationManager();
        // If MoPub returns no manager, the SDK is left unchanged, but the mopub event is still
        // logged below.
        if (null != manager) {
            if (consent) {
                manager.grantConsent();
            } else {
                manager.revokeConsent();
            }
        }
        forwardConsentMode(analytics, "mopub", isUnderAge, consent, isEUTraffic);
    }

    private void setConsentUnityAds(Context context, boolean consent, boolean isUnderAge, boolean isEUTraffic, Analytics analytics) {
        Log.d(TAG, "setConsentUnityAds gotConsent " + (consent ? "YES" : "NO") + " isUA " + (isUnderAge ? "YES" : "NO"));
        // A fresh MetaData is set and committed on each call; the GDPR key here differs from the
        // "privacy.consent" key used on the CCPA path.
        MetaData metaData = new MetaData(context);
        metaData.set("gdpr.consent", consent);
        metaData.commit();
        forwardConsentMode(analytics, "unityads", isUnderAge, consent, isEUTraffic);
    }

    private void setConsentUnityAdsCCPA(Context context, boolean consent) {
        Log.d(TAG, "setConsentUnityAdsCCPA gotConsent " + (consent ? "YES" : "NO"));
        MetaData metaData = new MetaData(context);
        metaData.set("privacy.consent", consent);
        metaData.commit();
    }

    private void setConsentVungle(boolean consent, boolean isUnderAge, String vendorConsent, boolean isEUTraffic, Analytics analytics) {
        Log.d(TAG, "setConsentVungle gotConsent " + (consent ? "YES" : "NO") + " isUA " + (isUnderAge ? "YES" : "NO"));
        Vungle.Consent status = consent ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT;
        // A null vendor consent string falls back to "1.0" before the update.
        if (null == vendorConsent) {
            vendorConsent = "1.0";
        }
        VungleConsent.updateConsentStatus(status, vendorConsent);
        forwardConsentMode(analytics, "vungle", isUnderAge, consent, isEUTraffic);
    }

    private void setConsentVungleCCPA(boolean consent) {
        Log.d(TAG, "setConsentVungleCCPA gotConsent " + (consent ? "YES" : "NO"));
        Vungle.Consent status = consent ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT;
        Vungle.updateCCPAStatus(status);
    }

    /**
     * The second null check inside the class lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static TTPForwardConsentRV sharedInstance() {
        if (instance == null) {
            synchronized (TTPForwardConsentRV.class) {
                if (instance == null) {
                    instance = new TTPForwardConsentRV();
                }
            }
        }

        return instance;
    }

    /**
     * Returns early when the consent flag matches the last applied one. Only that flag is
     * compared, so a repeat with the same consent but a different jurisdiction, age or EU flag
     * also returns. Example: true applies and stores 1, a second true returns, then false stores 0
     * and applies.
     */
    protected void setConsent(Context context, boolean consent, boolean isUnderAge, String vendorConsent, boolean isEUTraffic, Analytics analytics, boolean isCcpaJurisdiction) {
        int tmpConsentMode = (consent ? 1 : 0);
        if ((mConsentMode != -1) && (tmpConsentMode == mConsentMode)) {
            Log.d(TAG, "setConsent No need to set consent - consent has not changed.");
            return;
        }

        // Stored before any network call runs, so the value counts as applied even if one of those
        // calls throws.
        mConsentMode = tmpConsentMode;

        // Exactly one path runs per call: CCPA when the jurisdiction flag is set, GDPR otherwise.
        if (isCcpaJurisdiction) {
            setConsentCCPA(context, consent);
        } else {
            setConsentGDPR(context, consent, isUnderAge, vendorConsent, isEUTraffic, analytics);
        }
    }

    /**
     * Changes the same shared AdColony options object that the CCPA setter uses, then logs the
     * adcolony event.
     */
    protected void setConsentAddColony(boolean consent, boolean isUnderAge, String vendorConsent, boolean isEUTraffic, Analytics analytics) {
        Log.d(TAG, "setConsentAddColony gotConsent " + (consent ? "YES" : "NO") + " isUA " + (isUnderAge ? "YES" : "NO"));
        AdColonyAppOptions adColonyAppOptions = AdColonyMediationAdapter.getAppOptions();
        // This is the GDPR path, so GDPR applies; the consent string is "1" with consent and "0"
        // without, as on the CCPA path.
        adColonyAppOptions.setGDPRConsentString(consent ? "1" : "0");
        adColonyAppOptions.setGDPRRequired(true);
        forwardConsentMode(analytics, "adcolony", isUnderAge, consent, isEUTraffic);
    }

    public void setConsentFyber(boolean consent, boolean isUnderAge, boolean isEUTraffic, Analytics analytics) {
        Log.d(TAG, "setConsentFyber gotConsent " + (consent ? "YES" : "NO") + " isUA " + (isUnderAge ? "YES" : "NO"));
        InneractiveAdManager.setGdprConsent(consent);
        forwardConsentMode(analytics, "fyber", isUnderAge, consent, isEUTraffic);
    }

    public void setConsentFyberCCPA(boolean consent) {
        Log.d(TAG, "setConsentFyberCCPA gotConsent " + (consent ? "YES" : "NO"));
        // Chooses between two fixed US privacy strings based only on the consent flag.
        InneractiveAdManager.setUSPrivacyString(consent ? "1YNN" : "1YYN");
    }

    /**
     * Replays the stored Mintegral decision, if there is one, down the CCPA or GDPR branch it was
     * saved for. If the SDK is still not loaded, the same decision is stored again, so calling
     * this repeatedly is harmless. It bypasses setConsent, so the last-consent check does not
     * apply.
     */
    public void setDefferedMintegralConsent(Context context, Analytics analytics) {
        if (null == mDefferedMintegralConsent) {
            return;
        }
        Log.d(TAG, "setDefferedMintegralConsent:: ");
        if (mDefferedMintegralConsent.isCcpaJurisdiction) {
            setConsentMintegralCCPA(mDefferedMintegralConsent.gotConsent);
        } else {
            setConsentMintegral(context, mDefferedMintegralConsent.gotConsent, mDefferedMintegralConsent.isUA, mDefferedMintegralConsent.isInEU, analytics);
        }
    }
}
