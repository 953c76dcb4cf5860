/*
 * Runs a host's launch sequence once. It registers the cloud messaging, deep link and in-app
 * messaging bindings, starts local geo and promotion servers, and sets up the SDK. It then asks
 * for the geo and waits for the promotion download before stopping both servers. It asserts
 * nothing; its output is the printed geo and the count of messages Unity received.
 */
package com.quabelix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.caltavia.geoserver.GeoServer;
import com.caltavia.promotionserver.PromotionServer;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.GeoService;
import com.caltavia.ttplugins.promotion.PromotionPageImpl;
import com.quabelix.deeplinkplugin.TCDeepLinkBinding;
import com.quabelix.firebasecloudmessaging.CloudMessagingBinding;
import com.quabelix.firebaseinappmessaging.InAppMessagingBinding;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Does Unity's part: starts the game's activity, sets UnityPlayer.currentActivity and makes the
 * launch calls the Unity side makes, then starts the SDK with the configs from assets; each message that reaches Unity is printed by UnityPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        // The bindings are registered on the activity before the SDK's setup.
        CloudMessagingBinding.getInstance().registerOnActivity(activity);
        TCDeepLinkBinding.registerDelegate();
        InAppMessagingBinding.getInstance().initialize();
        GeoServer geoServer = GeoServer.start("FR");
        // the promotion server's stand-in, where the "promotion" config points: a "More Apps" page with one app
        PromotionServer promotionServer = new PromotionServer(PromotionServer.PORT);
        promotionServer.publish("<html><body>More Apps</body></html>", Map.of("com.quabelix.puzzle", new byte[]{1}));
        TTPServiceManager sm = new TTPServiceManager();
        sm.setup(activity, false);
        shadowOf(Looper.getMainLooper()).idle(); // the main thread runs what setup left it (the remote config fetch's answer)
        GeoService geo = (GeoService) sm.getService(GeoService.class);
        geo.connectToGEOServer();
        // The geo is read after connecting and before its server stops.
        System.out.println("Host: geo " + geo.getGeo());
        geoServer.stop();
        ((PromotionPageImpl) sm.getStand()).executor.submit(() -> {}).get(10, TimeUnit.SECONDS); // the pages' download is done
        promotionServer.stop();
        System.out.println("Host: started; " + UnityPlayer.messages.size() + " message(s) reached Unity");
    }
}
