/*
 * Passes the user's privacy choice to the AppLovin and Facebook ad SDKs, and logs each GDPR choice
 * as an analytics event. setConsent takes a single path: the CCPA path when the data is in a CCPA
 * jurisdiction, otherwise the GDPR path when the data says providers should be set, otherwise
 * nothing. The CCPA path sets AppLovin's do-not-sell flag and Facebook's data processing options
 * and logs no event. The GDPR path sets AppLovin consent and age restriction and then logs two
 * forwardConsentMode events, "applovin" and then "max". Analytics may be missing from the service
 * map, in which case the events are skipped.
 */
package com.caltavia.ttplugins.adsmanager

import android.content.Context
import android.util.Log

import com.applovin.sdk.AppLovinPrivacySettings
import com.facebook.ads.AdSettings
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.interfaces.Analytics
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPForwardConsent

import org.json.JSONException
import org.json.JSONObject

class TTPForwardConsentImpl(serviceMap: TTPServiceManager.ServiceMap) :
        TTPForwardConsent {

    private var mAppInfo: TTPAppInfo
    private var mAnalytics: Analytics? = null

    init {
        mAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        mAnalytics = serviceMap.getService(Analytics::class.java)
    }
    /**
     * Callers pass isInEU as isConsentRequired; a JSONException is printed and swallowed, so SDK
     * consent already set is not undone.
     */
    private fun forwardConsentMode(provider: String, isConsentGiven: Boolean, isUnderAge: Boolean, isConsentRequired: Boolean) {
        try {
            val consentMap = JSONObject()
            consentMap.put("adNetwork", provider)
            consentMap.put("isConsentRequired", isConsentRequired)
            consentMap.put("isUnderAge", isUnderAge)
            consentMap.put("requestPersonalizedAds", isConsentGiven)
            if (mAnalytics != null) {
                // Logged with the fixed arguments 1L, false and true; whether it is sent depends
                // only on analytics being present.
                mAnalytics!!.logEvent(1L, "forwardConsentMode", consentMap, false, true)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * isInEU is not given to AppLovin here; it only reaches the event as isConsentRequired.
     */
    private fun setConsentApplovin(context: Context, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean) {
        Log.d(TAG, "setConsentApplovin gotConsent " + (if (gotConsent) "YES" else "NO") + " isUA " + if (isUA) "YES" else "NO")
        AppLovinPrivacySettings.setHasUserConsent(gotConsent, context)
        AppLovinPrivacySettings.setIsAgeRestrictedUser(isUA, context)
        forwardConsentMode("applovin", gotConsent, isUA, isInEU)
    }

    private fun setConsentApplovinCCPA(gotConsent: Boolean) {
        Log.d(TAG, "setConsentApplovinCCPA gotConsent " + if (gotConsent) "YES" else "NO")
        // Uses the activity from app info rather than the context passed in, so app info must hold
        // an activity when CCPA consent is set. A consenting user is not marked do-not-sell.
        AppLovinPrivacySettings.setDoNotSell(!gotConsent, mAppInfo.activity)
    }

    /**
     * Updates AppLovin first, then Facebook; neither step logs an analytics event.
     */
    private fun setConsentCCPA(context: Context, gotConsent: Boolean) {
        Log.d(TAG, "setConsentCCPA:: ")
        setConsentApplovinCCPA(gotConsent)
        setConsentFacebookCCPA(gotConsent)
    }

    private fun setConsentFacebookCCPA(gotConsent: Boolean) {
        Log.d(TAG, "setConsentFacebookCCPA gotConsent " + if (gotConsent) "YES" else "NO")
        // With consent, an empty options array turns limited data use off.
        if (gotConsent) {
            AdSettings.setDataProcessingOptions(arrayOf())
        } else {
            // Limited Data Use with explicit country and state codes
            AdSettings.setDataProcessingOptions(arrayOf("LDU"), 1, 1000)
        }
    }

    /**
     * Every GDPR call logs two events, one from setConsentApplovin under "applovin" and one here
     * under "max", both with the same flags.
     */
    private fun setConsentGDPR(context: Context, gotConsent: Boolean, isUA: Boolean, isInEU: Boolean, version: String?) {
        Log.d(TAG, "setConsentGDPR:: ")
        setConsentApplovin(context, gotConsent, isUA, isInEU)
        forwardConsentMode("max", gotConsent, isUA, isInEU)
    }

    override fun setConsent(context: Context, consentData: TTPConsentData) {
        Log.d(TAG, "setConsent::")
        // CCPA is checked first, so data in a CCPA jurisdiction never reaches the GDPR path, even
        // if shouldSetProvidersConsent is true.
        if (consentData.isCcpaJurisdiction()) {
            setConsentCCPA(context, consentData.gotConsent())
        } else if (consentData.shouldSetProvidersConsent()) { // GDPR
            setConsentGDPR(
                context, consentData.gotConsent(), consentData.isUA, consentData.isInEU(), consentData.version
            )
        }
    }

    companion object {
        private const val TAG = "TTPForwardConsent"
    }
}
