/*
 * Starts the AppLovin SDK for the app's activity and tells the listener once it is up. Of
 * setMobileAsConfig's arguments, only the test device list is kept, and it must be set before
 * initializeMediation to reach the SDK settings.
 */
package com.caltavia.ttplugins.adsmanager

import android.util.Log

import com.applovin.sdk.AppLovinSdk
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider

/**
 * Starts the AppLovin SDK with MAX mediation. The consent is handed to AppLovin (TTPForwardConsentImpl)
 * before the start, so the SDK starts with it.
 */
class TTPMediationProviderImpl(serviceMap: TTPServiceManager.ServiceMap) : TTPMediationProvider {
    private val mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    /**
     * Empty unless setMobileAsConfig ran first, in which case no test devices are registered.
     */
    private var mTestDevices: List<String> = emptyList()

    override fun setMobileAsConfig(tagForChildDirectedTreatment: Boolean, isUserUnderage: Boolean, testDevices: List<String>) {
        mTestDevices = testDevices
    }

    override fun initializeMediation(listener: TTPMediationListener) {
        val sdk = AppLovinSdk.getInstance(mAppInfo.activity)
        sdk.settings.setTestDeviceAdvertisingIds(mTestDevices)
        sdk.setMediationProvider("max")
        // The listener is called from the SDK's completion callback; no failure path is handled
        // here.
        sdk.initializeSdk {
            Log.d(TAG, "initializeMediation: AppLovin SDK started")
            listener.onMediationInit()
        }
    }

    companion object {
        private const val TAG = "TTPMediationProvider"
    }
}
