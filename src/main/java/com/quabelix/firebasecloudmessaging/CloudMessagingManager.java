/*
 * Collects push payloads from activity intents and from the messaging service, turns their extras
 * into JSON strings and hands each to one ICloudMessagingListener with how it was received.
 * registerOnActivity fixes which activity is watched, hooks lifecycle callbacks, asks Firebase for
 * a token and reads the launch intent. Each later resume of that activity reads its intent again.
 * Only intents with an ACTION_MAIN action and a non-empty message id extra produce a payload, and
 * the id is removed so the same intent yields it once. Payloads arriving before a listener exists
 * are queued in _pendingPayloads and flushed when registerListener receives a non-null listener.
 */
package com.quabelix.firebasecloudmessaging;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class CloudMessagingManager {
    private static final String TAG = "CloudMessagingManager";

    /**
     * Extra whose presence marks an intent as carrying a push message; fetchMessage removes it
     * after reading.
     */
    private static final String MESSAGE_ID_KEY = "google.message_id";

    private static CloudMessagingManager _instance = null;

    public static CloudMessagingManager getInstance() {
        if (_instance == null) {
            _instance = new CloudMessagingManager();
        }
        return _instance;
    }

    /**
     * Null until registerListener; while it is null, receiveMessage queues payloads instead of
     * delivering them.
     */
    private ICloudMessagingListener _listener;
    /**
     * Keyed by the payload JSON, so identical payloads are queued once and the last receive type
     * wins. The queue is emptied once delivered, so a later registerListener doesn't deliver them
     * again.
     */
    private final Map<String, CloudMessagingReceiveType> _pendingPayloads = new HashMap<>();
    /**
     * Local class name of the activity given to registerOnActivity; fetchIntent ignores every
     * other activity.
     */
    private String _listeningActivityName;

    public void registerOnActivity(Activity activity) {
        if (activity == null) {
            return;
        }

        // Must come before fetchIntent: it records _listeningActivityName, which fetchIntent
        // compares with this activity's name and rejects on mismatch.
        listenLifeCycle(activity);

        fetchToken();

        // The launch intent is tagged InLaunch; resumes of the same activity later tag their reads
        // InBackground.
        fetchIntent(activity, CloudMessagingReceiveType.InLaunch);
    }

    public void registerListener(ICloudMessagingListener listener) {
        CloudMessagingBinding.log(TAG, false, "registerListener: " + listener);
        CloudMessagingBinding.log(TAG, false, "registerListener: " + listener);
        _listener = listener;

        // A null listener clears the current one, so payloads arriving afterwards are queued
        // again.
        if (_listener == null) {
            return;
        }

        // Flushes anything queued while no listener was set.
        processPendingMessages();
    }


    public void fetchToken() {
        // The token is only logged; the task completes asynchronously, and failure and
        // cancellation are logged apart.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                String token = task.getResult();
                CloudMessagingBinding.log(TAG, false, "register: get token successful, token: " + token);
            } else {
                Exception exception = task.getException();
                if (task.isCanceled()) {
                    CloudMessagingBinding.log(TAG, false, "register: get token canceled");
                } else {
                    CloudMessagingBinding.log(TAG, false, "register: get token failed, error: " + exception);
                }
            }
        });
    }

    public void fetchMessage(Intent intent, CloudMessagingReceiveType receiveType) {
        CloudMessagingBinding.log(TAG, true, "fetchMessage: receive type: " + receiveType + ", in intent: " + intent);
        // Each early return here means the intent is not treated as a push message: no intent, no
        // extras, or a null or empty message id.
        if (intent == null) {
            CloudMessagingBinding.log(TAG, true, "fetchMessage: null intent");
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            CloudMessagingBinding.log(TAG, true, "fetchMessage: null extras");
            return;
        }

        String messageId = extras.getString(MESSAGE_ID_KEY);
        if (messageId == null || messageId.isEmpty()) {
            CloudMessagingBinding.log(TAG, true, "fetchMessage: NO message id");
            return;
        }

        CloudMessagingBinding.log(TAG, false, "fetchMessage: message id: " + messageId);
        // The intent is read once: a later resume with the same intent finds no message id.
        intent.removeExtra(MESSAGE_ID_KEY);

        // Nested bundles become nested objects, and values JSONObject.wrap can't convert are left
        // out; a null here only comes from null extras.
        JSONObject extrasJson = CloudMessagingUtil.bundleToJson(TAG, extras);
        if (extrasJson == null) {
            CloudMessagingBinding.log(TAG, false, "fetchMessage: can NOT convert extras to json");
            CloudMessagingBinding.logBundle(TAG, true, "fetchMessage", extras);
            return;
        }

        String extrasString = extrasJson.toString();
        if (extrasString.isEmpty()) {
            CloudMessagingBinding.log(TAG, false, "fetchMessage: empty extras json");
            CloudMessagingBinding.logBundle(TAG, true, "fetchMessage", extras);
            return;
        }

        receiveMessage(extrasString, receiveType);
    }

    private void receiveMessage(String message, CloudMessagingReceiveType receiveType) {
        // Delivery runs on the caller's thread, which for fetchIntent is the UI thread.
        if (_listener == null) {
            CloudMessagingBinding.log(TAG, false, "receiveMessage: add pending payload: receive type: " + receiveType + "payload: " + message);
            try {
                _pendingPayloads.put(message, receiveType);
            } catch (Exception e) {
                CloudMessagingBinding.log(TAG, false, "receiveMessage: exception : " + e);
            }
        } else {
            CloudMessagingBinding.log(TAG, false, "receiveMessage: send message to listener: receive type" + receiveType + ", payload: " + message);
            sendMessageToListener(message, receiveType);
        }
    }

    private void processPendingMessages() {

        if (_pendingPayloads.isEmpty()) {
            return;
        }

        Set<String> keys = _pendingPayloads.keySet();
        // Each queued payload goes out with its stored type, in HashMap order rather than arrival
        // order; the whole queue is then cleared.
        for (String key : keys) {
            CloudMessagingReceiveType receiveType = _pendingPayloads.get(key);
            CloudMessagingBinding.log(TAG, false, "receiveMessage: send pending message to listener: receive type" + receiveType + "payload: " + key);
            sendMessageToListener(key, receiveType);
        }
        _pendingPayloads.clear();
    }

    /**
     * Reached only with a non-null listener: receiveMessage checks first, and registerListener
     * returns on null before flushing.
     */
    private void sendMessageToListener(String message, CloudMessagingReceiveType receiveType) {
        _listener.onReceiveMessage(message, receiveType);
    }

    private void listenLifeCycle(Activity activity) {
        if (activity == null) {
            return;
        }
        // Set before any callback is registered, so the resume callback can match this activity.
        _listeningActivityName = activity.getLocalClassName();

        // Every callback only logs, except onActivityResumed.
        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                CloudMessagingBinding.log(TAG, true, "onActivityCreated:" + activity.getLocalClassName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                CloudMessagingBinding.log(TAG, true, "onActivityStarted:" + activity.getLocalClassName());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                CloudMessagingBinding.log(TAG, true, "onActivityResumed:" + activity.getLocalClassName());
                // A resume may carry a notification tap while the app was in the background. The
                // same intent is read again on every resume, but its message is taken only once.
                fetchIntent(activity, CloudMessagingReceiveType.InBackground);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                CloudMessagingBinding.log(TAG, true, "onActivityPaused:" + activity.getLocalClassName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                CloudMessagingBinding.log(TAG, true, "onActivityStopped:" + activity.getLocalClassName());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                CloudMessagingBinding.log(TAG, true, "onActivitySaveInstanceState:" + activity.getLocalClassName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                CloudMessagingBinding.log(TAG, true, "onActivityDestroyed:" + activity.getLocalClassName());
            }
        };

        // From Android 10 the callbacks can go on the activity itself and see only its events;
        // earlier, the Application reports every activity, which fetchIntent's name check then
        // filters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            CloudMessagingBinding.log(TAG, false, "listenLifeCycle: sdk version: " + Build.VERSION.SDK_INT + ", on main activity: " + activity.getLocalClassName());
            activity.registerActivityLifecycleCallbacks(callbacks);
        } else {
            CloudMessagingBinding.log(TAG, false, "listenLifeCycle: sdk version: " + Build.VERSION.SDK_INT + ", on application");
            activity.getApplication().registerActivityLifecycleCallbacks(callbacks);
        }
    }

    private void fetchIntent(Activity activity, CloudMessagingReceiveType receiveType) {
        String activityName = activity.getLocalClassName();
        CloudMessagingBinding.log(TAG, true, "fetchIntent: activity: " + activityName + ", receive type: " + receiveType);

        // Another activity, such as a second one resumed while callbacks are registered on the
        // Application, is ignored.
        if (activityName == null || !activityName.equals(_listeningActivityName)) {
            CloudMessagingBinding.log(TAG, true, "fetchIntent: activity NOT matched, self: " + _listeningActivityName);
            return;
        }

        Intent intent = activity.getIntent();
        CloudMessagingBinding.logIntent(TAG, true, "fetchIntent", intent);
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        // Intents with any other action, or with none, are skipped without reading extras.
        if (!Intent.ACTION_MAIN.equals(action)) {
            CloudMessagingBinding.log(TAG, true, "fetchIntent: is NOT main action: " + action);
            return;
        }

        CloudMessagingBinding.log(TAG, true, "fetchIntent: fetch message on ui thread");
        // runOnUiThread runs the fetch at once when already on the UI thread, as in lifecycle
        // callbacks, and queues it otherwise.
        activity.runOnUiThread(() -> fetchMessage(intent, receiveType));
    }
}
