/*
 * Robolectric tests check several Unity plugin bindings end to end: native alerts and per-group
 * strings, permission requests, cloud messaging payloads, in-app messages, deep links and push
 * notification layouts. Each binding is reached through a static instance. reset() nulls those
 * instances, and those of the SDK classes they use, so each test builds fresh ones against its own
 * activity. Results are read from UnityPlayer.messages, from the got list filled by a listener,
 * and from Robolectric's log, dialogs and NotificationManager.
 */
package com.quabelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.deltadna.android.sdk.notifications.PushMessage;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.display.FirebaseInAppMessagingDisplay;
import com.google.firebase.inappmessaging.model.*;
import com.quabelix.ddnapushcustomplugin.*;
import com.quabelix.deeplinkplugin.*;
import com.quabelix.deviceauthorization.DeviceAuthorizationBinding;
import com.quabelix.firebasecloudmessaging.*;
import com.quabelix.firebaseinappmessaging.InAppMessagingBinding;
import com.quabelix.nativeplugin.NativeBinding;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GamePluginsTest {
    private final List<String> got = new ArrayList<>();

    @Before
    public void reset() throws Exception {
        // Clears every static field whose type is its own class, which is how these classes hold
        // their single instance; static fields of other types keep their values.
        for (Class<?> c : new Class<?>[]{NativeBinding.class, DeviceAuthorizationBinding.class, CloudMessagingManager.class,
                TCDeepLinkDelegate.class, InAppMessagingBinding.class, AppsFlyerLib.class, FirebaseInAppMessaging.class,
                FirebaseInAppMessagingDisplay.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        UnityPlayer.messages.clear();
    }

    /**
     * Assigns UnityPlayer.currentActivity and returns the same activity in one expression, so
     * bindings that read the field find the test's activity.
     */
    private static Activity start(Intent intent) {
        return UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class, intent).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void g1AlertViewRepliesLabelOrCancelAndStringsAreKeptPerGroup() {
        start(null);
        NativeBinding b = NativeBinding.instance();
        b.ShowAlertView("Quit?", "Sure?", "Yes", "No", "Later");
        // The neutral button, labelled Later here, replies with its label.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        b.ShowAlertView("Note", "Saved", "OK", null, null);
        // Cancelling instead of clicking gives OnAlertViewCancelled with no label.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals(List.of("_Singleton_AndroidNativeBinding.OnAlertViewClicked(Later)",
                "_Singleton_AndroidNativeBinding.OnAlertViewCancelled()"), UnityPlayer.messages);

        b.NativeSetString("coins", "12", "save");
        assertEquals("12", b.NativeGetString("coins", "save"));
        // Strings are stored per group, so the same key in another group is unset.
        assertNull(b.NativeGetString("coins", "other"));
    }

    @Test
    public void g2PermissionAnswerReachesUnityAsJson() {
        UnityPlayer.currentActivity = null;
        DeviceAuthorizationBinding b = DeviceAuthorizationBinding.instance(); // before Unity's activity exists
        Activity activity = start(null);
        assertFalse(b.checkSelfPermission(Manifest.permission.CAMERA));
        b.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 7);
        idle();
        // Robolectric shows the permission request as an activity started for result; answering it
        // with names and results delivers the outcome to the binding.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        // Results map to booleans in order, GRANTED to true and DENIED to false, and the request
        // code 7 is passed through unchanged.
        assertEquals(List.of("_Singleton_AndroidNativeBinding.onRequestPermissionsResult({\"requestCode\":7,\"permissions\":"
                + "[\"android.permission.CAMERA\",\"android.permission.RECORD_AUDIO\"],\"grantResults\":[true,false]})"), UnityPlayer.messages);
    }

    private Intent push(String id) {
        // A launch intent carrying a message id and a reward extra, both expected to appear in the
        // forwarded JSON.
        return new Intent(Intent.ACTION_MAIN).putExtra("google.message_id", id).putExtra("reward", "gems");
    }

    @Test
    public void g3PayloadsWaitForTheListenerThenServiceMessagesGoStraightThrough() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class, push("m1")).setup();
        Activity activity = UnityPlayer.currentActivity = controller.get();
        CloudMessagingBinding.getInstance().registerOnActivity(activity);
        // The launch payload is held until a listener is registered.
        assertTrue(got.isEmpty());
        CloudMessagingBinding.getInstance().registerListener((m, t) -> got.add(t + " " + m));
        assertEquals(1, got.size());
        assertTrue(got.get(0), got.get(0).startsWith("InLaunch {") && got.get(0).contains("\"google.message_id\":\"m1\""));
        CloudMessagingBinding.getInstance().registerListener((m, t) -> got.add(t + " " + m)); // a scene reload
        controller.pause().resume(); // the same launch intent
        // The launch payload is not sent twice, neither to the second listener nor on the resume
        // with the unchanged intent.
        assertEquals(1, got.size());

        Robolectric.buildService(CloudMessagingService.class, push("m2").setAction("com.google.firebase.MESSAGING_EVENT"))
                .create().startCommand(0, 1);
        // A message that reaches the service is forwarded at once, tagged InForeground.
        assertTrue(got.get(1), got.get(1).startsWith("InForeground {") && got.get(1).contains("\"reward\":\"gems\""));
    }

    @Test
    public void g4TriggeredMessageIsDisplayedAndItsImpressionLogged() {
        start(null);
        InAppMessagingBinding.getInstance().initialize();
        FirebaseInAppMessaging.getInstance().addCampaign("level_end",
                new InAppMessage(MessageType.MODAL, new CampaignMetadata("c1", "Sale", false), Map.of("k", "v")));
        InAppMessagingBinding.getInstance().triggerEvent("level_end");
        List<String> logs = new ArrayList<>();
        // Only this binding's log tag is read; both the trigger and the impression must appear.
        ShadowLog.getLogsForTag(InAppMessagingBinding.LOG_TAG).forEach(l -> logs.add(l.msg));
        assertTrue(logs.toString(), logs.contains("onFiamTrigger")
                && logs.contains("impression: message: type: MODAL, metadata: {campaign: Sale(c1), test: false}, data: [1] {k=v}"));
    }

    @Test
    public void g5FoundDeepLinkReachesTheListener() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://fashion.example/open?deep_link_value=shop")));
        TCDeepLinkBinding.registerDelegate();
        TCDeepLinkBinding.registerListener("DeepLinks");
        // Registering the listener sends the link found in the launch intent as one FOUND message
        // whose deepLink holds the URL's deep_link_value.
        assertEquals(1, UnityPlayer.messages.size());
        String m = UnityPlayer.messages.get(0);
        assertTrue(m, m.startsWith("DeepLinks.OnDeepLinkResolved({\"status\":\"FOUND\",\"deepLink\":{")
                && m.contains("\"deep_link_value\":\"shop\""));
    }

    @Test
    public void g5NotFoundDeepLinkIsNotForwarded() {
        start(new Intent(Intent.ACTION_MAIN));
        TCDeepLinkBinding.registerDelegate();
        TCDeepLinkBinding.registerListener("DeepLinks");
        // A launch intent with no link produces no message at all.
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void g6PushWithoutImageIsPostedAsBigText() {
        start(null);
        assertTrue(DDNAPushBinding.isNotificationEnabled());
        ServiceController<CustomNotificationListenerService> s = Robolectric.buildService(CustomNotificationListenerService.class,
                new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", "Sale").putExtra("message", "50% off"));
        s.create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        // Exactly one notification is posted, and its big text is the message extra.
        assertEquals("50% off", posted.get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void g6PushWithImageUsesTheCustomLayouts() {
        Context c = RuntimeEnvironment.getApplication();
        PushMessage m = new PushMessage(android.R.drawable.sym_def_app_icon, "Sale", "50% off",
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        androidx.core.app.NotificationCompat.Builder b = new CustomNotificationFactory(c).configure(c, m);
        // With an image, the builder uses DecoratedCustomViewStyle rather than big text.
        assertEquals("android.app.Notification$DecoratedCustomViewStyle", b.build().extras.getString(Notification.EXTRA_TEMPLATE));
        // apply inflates the big content view so that the custom text view can be read back.
        TextView text = b.getBigContentView().apply(c, null).findViewById(com.quabelix.ddnapushcustomplugin.R.id.custom_notification_text);
        assertEquals("50% off", text.getText().toString());
    }
}
