/*
 * Keeps one shared object that passes the user's consent to Chartboost and logs that choice as an
 * analytics event. setConsent remembers the last value it applied and returns early when the same
 * value comes again. Otherwise it stores the new value and calls setConsetChartboost. That method
 * sets Chartboost's personal-info consent to behavioral yes or no, then forwardConsentMode sends a
 * forwardConsentMode event describing the choice through the given Analytics.
 */
package com.caltavia.ttplugins.crosspromotion;

import android.content.Context;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.caltavia.ttplugins.core.interfaces.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPForwardConsentCrossPromotion {

    private static final String TAG = TTPForwardConsentCrossPromotion.class.getSimpleName();

    private static TTPForwardConsentCrossPromotion instance = null;
    /**
     * -1 means no consent has been applied yet; 1 and 0 hold the last consent applied, so repeat
     * calls can be skipped.
     */
    private int mConsentMode = -1;

    private TTPForwardConsentCrossPromotion() {
    }

    private void forwardConsentMode(Analytics analytics, String adnName,
                                    boolean isUnderAge,
                                    boolean requestPersonalizedAds,
                                    boolean isConsentRequired) {
        // A null analytics only skips the event; Chartboost has already been updated by the
        // caller.
        if(analytics != null) {
            try {
                JSONObject args = new JSONObject();
                args.put("adNetwork", adnName);
                args.put("isConsentRequired", isConsentRequired);
                args.put("isUnderAge", isUnderAge);
                args.put("requestPersonalizedAds", requestPersonalizedAds);
                analytics.logEvent(1L, "forwardConsentMode", args, false, true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * isUA is forwarded as isUnderAge and consent as requestPersonalizedAds, so the event mirrors
     * the Chartboost setting made here.
     */
    private void setConsetChartboost(Context appContext, boolean consent, boolean isUA, boolean isConsentRequired, Analytics analytics) {
        Log.d(TAG, "setConsetChartboost gotConsent " + (consent ? "YES" : "NO") + " isUA " + (isUA ? "YES" : "NO"));
        //Tell Chartboost how should your CBDataUseConsent object be set (Optional method).
        Chartboost.setPIDataUseConsent(appContext, consent ? Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL : Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);
        //Forward the consent mode
        forwardConsentMode(analytics, "chartboost", isUA, consent, isConsentRequired);
    }

    public static TTPForwardConsentCrossPromotion sharedInstance() {
        // The second null check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (instance == null) {
            synchronized (TTPForwardConsentCrossPromotion.class) {
                if (instance == null)
                    instance = new TTPForwardConsentCrossPromotion();
            }
        }

        return instance;
    }

    protected void setConsent(Context appContext, boolean consent, boolean isUA, String consentVersion, boolean isConsentRequired, Analytics analytics) {
        // Example: after setConsent(true), mConsentMode is 1, so a later true call returns here
        // without touching Chartboost or logging, while a false call passes and flips it to 0;
        // while it is still -1 every call proceeds.
        if (mConsentMode != -1 && (mConsentMode == 1) == consent) {
            Log.d(TAG, "setConsent No need to set consent - consent has not changed.");
            return;
        }

        // Stored before Chartboost is called, so the next call compares against this value.
        mConsentMode = consent ? 1 : 0;

        setConsetChartboost(appContext, consent, isUA, isConsentRequired, analytics);
    }
}
