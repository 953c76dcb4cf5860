package com.quabelix.nativeplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

/**
 * Singleton bridge between Unity C# and Android system features; results go back through
 * UnitySendMessage.
 */
public class NativeBinding {
    private static String TAG = "TCNative";

    private static NativeBinding _instance;

    public static NativeBinding instance() {
        if (_instance == null) {
            _instance = new NativeBinding();
        }
        return _instance;
    }

    /**
     * Must match the GameObject name on the Unity side, or replies from the dialog are dropped.
     */
    protected String _unityMessageReceiverName = "_Singleton_AndroidNativeBinding";

    protected Activity _unityActivity;

    private NativeBinding() {
        // May run before Unity has an activity; getUnityActivity retries on each call until one
        // exists.
        initUnity();
    }

    protected void initUnity() {
        Log.i(TAG, "init unity.");

        _unityActivity = UnityPlayer.currentActivity;
        if (_unityActivity == null) {
            Log.i(TAG, "initUnity: unity activity is NULL.");
        }
    }

    protected Activity getUnityActivity() {
        if (_unityActivity == null) {
            initUnity();
        }
        return _unityActivity;
    }

    public void setUnityMessageReceiverName(String name) {
        _unityMessageReceiverName = name;
    }

    private void unitySendMessage(String methodName, String message) {
        UnityPlayer.UnitySendMessage(_unityMessageReceiverName, methodName, message);
    }

    public String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public String getLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public void openAppSettings() {
        // Throws NullPointerException if Unity still has no current activity.
        Activity activity = getUnityActivity();
        Uri uri = Uri.parse("package:"+activity.getPackageName());
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        activity.startActivity(i);
    }

    public String NativeGetString(String key, String groupName) {
        Activity activity = getUnityActivity();
        // Each groupName is its own preferences file; an unknown group is created empty.
        SharedPreferences sp = activity.getSharedPreferences(groupName, Context.MODE_PRIVATE);
        // Returns null when the key is missing, so the caller can tell absent from empty.
        return sp.getString(key, null);
    }

    public void NativeSetString(String key, String value, String groupName) {
        Activity activity = getUnityActivity();
        SharedPreferences sp = activity.getSharedPreferences(groupName, Context.MODE_PRIVATE);
        // apply() writes in the background; a read right after still sees the new value from
        // memory.
        sp.edit().putString(key, value).apply();
    }

    public void ShowAlertView(String title, String message, String defaultButton, String otherButton, String thirdButton) {
        try {
            Activity activity = getUnityActivity();

            // Dialogs must be built on the UI thread; Unity calls arrive on its own thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The catch below only covers scheduling; an exception inside this runnable is
                    // not caught by it.
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                    alert.setTitle(title).setMessage(message);

                    alert.setPositiveButton(defaultButton, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Unity receives the button label, not an index, so two buttons with
                            // the same label cannot be told apart.
                            unitySendMessage("OnAlertViewClicked", defaultButton);
                        }
                    });

                    // Null labels leave out the button, allowing one, two or three buttons.
                    if (otherButton != null) {
                        alert.setNegativeButton(otherButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                unitySendMessage("OnAlertViewClicked", otherButton);
                            }
                        });
                    }
                    if (thirdButton != null) {
                        alert.setNeutralButton(thirdButton, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                unitySendMessage("OnAlertViewClicked", thirdButton);
                            }
                        });
                    }

                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Sent on back press or outside tap, with an empty message.
                            unitySendMessage("OnAlertViewCancelled", "");
                        }
                    });

                    alert.show();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "ShowAlertView: Exception : " + e.getMessage());
        }
    }
}
