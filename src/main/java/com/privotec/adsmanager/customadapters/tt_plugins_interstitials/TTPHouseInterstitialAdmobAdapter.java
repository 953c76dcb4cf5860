/*
 * Bridges a house interstitial into AdMob custom-event mediation. A request creates the house
 * interstitial and reports it loaded at once, and showInterstitial displays it. Its shown, closed
 * and clicked callbacks are forwarded to the stored AdMob listener.
 */
package com.privotec.adsmanager.customadapters.tt_plugins_interstitials;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.privotec.ttplugins.ttpcore.common.houseinterstitial.TTPHouseInterstitial;
import com.privotec.ttplugins.ttpcore.common.houseinterstitial.TTPHouseInterstitialFactory;
import com.privotec.ttplugins.ttpcore.interfaces.delegates.TTPHouseInterstitialListener;

public class TTPHouseInterstitialAdmobAdapter implements CustomEventInterstitial, TTPHouseInterstitialListener
{
    CustomEventInterstitialListener mListener;
    TTPHouseInterstitial mHouseInterstitial;
    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener customEventInterstitialListener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle bundle) {

        // Registers this adapter as the house interstitial's listener, so onShown, onClosed and
        // onClicked below receive its events.
        mHouseInterstitial = TTPHouseInterstitialFactory.getInstance().createHouseInterstitial(this);
        mListener = customEventInterstitialListener;
        // Success is reported straight away, without waiting for any load step from the house
        // interstitial.
        customEventInterstitialListener.onAdLoaded();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void showInterstitial() {
        // Before any request the field is still null, so this call does nothing.
        if (mHouseInterstitial != null)
            mHouseInterstitial.show();
    }

    @Override
    public void onShown() {
        // The three forwarding callbacks use mListener, which is set only in
        // requestInterstitialAd, so they rely on a request having run first.
        mListener.onAdOpened();
    }

    @Override
    public void onClosed() {
        mListener.onAdClosed();
    }

    @Override
    public void onClicked() {
        mListener.onAdClicked();
    }
}
