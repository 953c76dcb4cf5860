/*
 * Holds the Ogury helpers shared by the banner, interstitial and rewarded adapters. It is a lazily
 * created singleton that starts the SDK, reads the asset key and ad unit id from a JSON string or
 * a Bundle, and converts Ogury errors into AdMob errors. Each adapter parses the keys, checks
 * valid, and then calls initSdk before it creates its ad.
 */
package com.privotec.ttplugins.admobcustomadapters.ogurycustomadapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.ogury.core.OguryError;
import com.ogury.sdk.Ogury;
import com.ogury.sdk.OguryConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class TTPOgurySDKWrapper {

    private static final String LOG_TAG = TTPOgurySDKWrapper.class.getSimpleName();
    private boolean mInit;
    private static TTPOgurySDKWrapper instance;

    public String getSdkVersion() {
        return Ogury.getSdkVersion();
    }

    /**
     * Created on the first call and reused afterwards, so all adapters share one instance.
     */
    public static TTPOgurySDKWrapper getInstance() {
        if(instance == null) {
            instance = new TTPOgurySDKWrapper();
        }
        return instance;
    }

    public void initSdk(Context context, String assetKey) {
        try {
            // Ogury.start runs on every ad request; an IllegalArgumentException is logged and
            // swallowed, so the caller still goes on to create and load its ad.
            Ogury.start(new OguryConfiguration.Builder(context, assetKey).build());
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "IllegalArgumentException thrown: " + e.toString());
        }
    }

    /**
     * An inner, non-static class, so instances are created from within a wrapper method; valid is
     * true only when both keys are present.
     */
    public class OguryKeys {
        public String assetKey;
        public String adUnitId;
        public boolean valid;
    }

    public TTPOgurySDKWrapper.OguryKeys parseOguryKeys(String jsonPayload) {
        Log.v(LOG_TAG, "parseAmazonKeys:: " + jsonPayload);

        TTPOgurySDKWrapper.OguryKeys keys = new TTPOgurySDKWrapper.OguryKeys();
        keys.valid = false;

        // A null payload skips parsing and returns keys with valid false; malformed JSON ends the
        // same way through the catch below.
        if (jsonPayload != null) {
            JSONObject obj = null;

            try {
                obj = new JSONObject(jsonPayload);

                // With a null fallback, a missing key leaves its field null: {"assetKey":"a"}
                // yields valid false because adUnitId stays null.
                keys.assetKey = obj.optString("assetKey", null);
                keys.adUnitId = obj.optString("adUnitId", null);
                if (keys.assetKey != null && keys.adUnitId != null) {
                    keys.valid = true;
                }

            } catch (JSONException e) {
                Log.e(LOG_TAG, "parseAmazonKeys:: failed to parse json. stack trace below");
                e.printStackTrace();
            }
        }

        return keys;
    }

    /**
     * Follows the same rules as the JSON overload but reads the two keys straight from a Bundle.
     */
    public TTPOgurySDKWrapper.OguryKeys parseOguryKeys(Bundle bundle) {
        Log.v(LOG_TAG, "parseTikTokKeys:: ");

        TTPOgurySDKWrapper.OguryKeys keys = new TTPOgurySDKWrapper.OguryKeys();
        keys.valid = false;

        if (bundle != null) {
            keys.assetKey = bundle.getString("assetKey", null);
            keys.adUnitId = bundle.getString("adUnitId", null);
            if (keys.assetKey != null && keys.adUnitId != null) {
                keys.valid = true;
            }
        }

        return keys;
    }

    public static AdError toAdMobError(OguryError oguryError, String logTag) {
        int adMobError;
        // Known Ogury codes map to AdMob request errors; others pass through unchanged
        switch(oguryError.getErrorCode()) {
            case 2009:
                adMobError = AdRequest.ERROR_CODE_NO_FILL;
                break;
            case 2000:
                adMobError = AdRequest.ERROR_CODE_INVALID_REQUEST;
                break;
            case 0:
                adMobError = AdRequest.ERROR_CODE_NETWORK_ERROR;
                break;
            default:
                adMobError = oguryError.getErrorCode();
        }

        // The Ogury message becomes the AdError message, and the caller's log tag becomes its
        // domain.
        return new AdError(adMobError, oguryError.getMessage(), logTag);
    }

}
