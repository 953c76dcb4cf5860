/*
 * Robolectric tests of how the ad provider starts mediation and passes the user's privacy answer
 * to the AppLovin and Facebook SDK settings. provider() builds a TTPAdProviderImpl over a
 * hand-made service map. In that map, PrivacySettings is a dynamic proxy that answers from the
 * consent and ccpa fields and captures the listener the provider registers. Tests set those fields
 * before each provider() call, and use idle() to run main-looper work, which is where mediation
 * start happens.
 */
package com.caltavia.ttplugins.adproviders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.caltavia.ttplugins.adsmanager.TTPAdsManagerImpl;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager;
import com.facebook.ads.AdSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class TTPAdProviderImplTest {
    private Activity activity;
    /**
     * The proxy reads this field at call time, so changing it after provider() changes what later
     * getConsent calls return.
     */
    private ConsentType consent;
    private boolean ccpa;
    /**
     * Captured when the provider calls addListener; tests invoke it to simulate a consent change.
     */
    private PrivacySettings.Listener consentListener;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        // Runs queued main-looper tasks; in these tests mediation starts and its registered
        // callbacks fire only here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The provider on the ads manager and a privacy module whose answer is consent (and ccpa). */
    private TTPAdProvider provider() {
        HashMap<String, Object> privacyMap = new HashMap<>();
        // consent must be set before this call, since name() is called on it. The map holds values
        // fixed at build time, while getConsent reads the field live.
        privacyMap.put("consent", consent.name());
        privacyMap.put("isCcpaJurisdiction", ccpa);
        PrivacySettings privacy = (PrivacySettings) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PrivacySettings.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getConsent": return consent;
                        case "getPrivacyMap": return privacyMap;
                        case "addListener": consentListener = (PrivacySettings.Listener) a[0]; return null;
                        default: return null;
                    }
                });
        HashMap<Class<?>, Object> map = new HashMap<>();
        map.put(TTPAppInfo.class, new TTPAppInfo(activity));
        map.put(PrivacySettings.class, privacy);
        TTPServiceManager.ServiceMap services = new TTPServiceManager.ServiceMap(map);
        map.put(TTPAdsManager.class, new TTPAdsManagerImpl(services, null));
        // Each call makes a new provider. The privacy settings are applied during construction,
        // since the tests assert on them right after the call without idling.
        return new TTPAdProviderImpl(services, null);
    }

    @Test
    public void d5_setupForwardsTheDefaultConsentAndStartsMediation() {
        // Full setup with no privacy module in the service map.
        TTPServiceManager sm = new TTPServiceManager();
        sm.setup(activity, false);
        assertTrue(sm.getService(TTPAdsManager.class) instanceof TTPAdsManagerImpl);
        TTPAdProvider provider = (TTPAdProvider) sm.getService(TTPAdProvider.class);
        boolean[] told = {false};
        // Registered before idling, so the callback can only fire once the queued mediation start
        // runs.
        provider.register(() -> told[0] = true);
        // Setup itself does not start mediation synchronously.
        assertFalse(provider.isMediationInitiated());

        idle();
        assertTrue(provider.isMediationInitiated());
        assertTrue(told[0]);
        assertTrue(AppLovinSdk.getInstance(activity).isInitialized());
        // No privacy module: a user outside GDPR and CCPA, nothing to forward.
        assertFalse(AppLovinPrivacySettings.isUserConsentSet(activity));
        assertFalse(AppLovinPrivacySettings.isDoNotSellSet(activity));
    }

    @Test
    public void gdprConsentAndRefusalReachAppLovin() {
        // With PA, hasUserConsent is true and the user is not age restricted. With UA, both flip,
        // while do-not-sell stays unset outside CCPA.
        consent = ConsentType.PA;
        provider();
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        assertFalse(AppLovinPrivacySettings.isAgeRestrictedUser(activity));

        // A second provider on the same activity overwrites the AppLovin settings the first one
        // applied.
        consent = ConsentType.UA;
        provider();
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
        assertTrue(AppLovinPrivacySettings.isAgeRestrictedUser(activity));
        assertFalse(AppLovinPrivacySettings.isDoNotSellSet(activity));
    }

    @Test
    public void ccpaConsentingUserMaySellAndRefusingUserMayNot() {
        // In CCPA with PA, do-not-sell is false, Facebook's data processing options are empty, and
        // the GDPR consent flag stays unset.
        ccpa = true;
        consent = ConsentType.PA;
        provider();
        assertFalse(AppLovinPrivacySettings.isDoNotSell(activity));
        assertArrayEquals(new String[0], AdSettings.dataProcessingOptions);
        assertFalse(AppLovinPrivacySettings.isUserConsentSet(activity));

        // In CCPA with UA, do-not-sell is set, and AdSettings must hold the LDU option with state
        // 1000.
        consent = ConsentType.UA;
        provider();
        assertTrue(AppLovinPrivacySettings.isDoNotSell(activity));
        assertArrayEquals(new String[]{"LDU"}, AdSettings.dataProcessingOptions);
        assertEquals(1000, AdSettings.state);
    }

    @Test
    public void noAnswerYetWaitsThenOutsideGdprAndCcpaStartsWithNothingForwarded() {
        // UNKNOWN means no answer yet, so mediation has still not started even after idling.
        consent = ConsentType.UNKNOWN;
        TTPAdProvider provider = provider();
        idle();
        assertFalse(provider.isMediationInitiated());

        // The privacy map still holds UNKNOWN; only getConsent returns NE when the listener fires.
        consent = ConsentType.NE;
        // Simulates the privacy module reporting a new answer through the captured listener.
        consentListener.onConsentUpdate();
        idle();
        assertTrue(provider.isMediationInitiated());
        // NE ends the wait but forwards nothing to AppLovin.
        assertFalse(AppLovinPrivacySettings.isUserConsentSet(activity));
        assertFalse(AppLovinPrivacySettings.isDoNotSellSet(activity));
    }
}
