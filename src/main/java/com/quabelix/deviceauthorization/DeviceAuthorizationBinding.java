/*
 * Lets Unity check, explain and request Android runtime permissions, and sends request results
 * back to a Unity object as JSON. The singleton captures the current Unity activity and attaches a
 * DeviceAuthorizationFragment to it with no view container; rationale checks and requests go
 * through that fragment. While the activity or the fragment is still null, each use tries to
 * create it again, so calls made before an activity exists return false or do nothing.
 * onRequestPermissionsResult converts a result to JSON and sends it to the receiver named by
 * setUnityMessageReceiverName.
 */
package com.quabelix.deviceauthorization;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceAuthorizationBinding {

    //region init & instance
    protected static String TAG = "DeviceAuthorization";

    protected static DeviceAuthorizationBinding _instance;

    public static DeviceAuthorizationBinding instance() {
        if (_instance == null) {
            _instance = new DeviceAuthorizationBinding();
        }

        return _instance;
    }

    /**
     * Construction tries to capture the activity and attach the fragment at once; either may stay
     * null and is retried on later calls.
     */
    private DeviceAuthorizationBinding() {
        initUnity();
        initFragment();
    }
    //endregion

    //region unity
    protected Activity _unityActivity;

    /**
     * Unity object that receives result messages; setUnityMessageReceiverName replaces it, and the
     * change affects only messages sent after that call.
     */
    protected String _unityMessageReceiverName = "_Singleton_AndroidNativeBinding";

    protected void initUnity() {
        Log.i(TAG, "init unity.");

        // Reads whatever activity Unity holds now; if it is null, getUnityActivity will call this
        // again on its next use.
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

    public void setUnityMessageReceiverName(String receiverName) {
        _unityMessageReceiverName = receiverName;
    }

    /**
     * UnitySendMessage calls the named method on the Unity object with a single string argument.
     */
    private void unitySendMessage(String methodName, String parameter) {
        UnityPlayer.UnitySendMessage(_unityMessageReceiverName, methodName, parameter);
    }
    //endregion

    //region permission callback
    protected DeviceAuthorizationFragment _fragment;

    /**
     * Without an activity no fragment is made, so a later call tries again.
     */
    protected void initFragment() {
        Log.i(TAG, "init fragment.");

        Activity activity = getUnityActivity();

        if (activity == null) {
            return;
        }

        // A new fragment is made on each call that finds an activity, but getFragment only calls
        // this while the field is null.
        _fragment = new DeviceAuthorizationFragment();

        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(_fragment, TAG);
        // commit is asynchronous, so the fragment may not be attached yet when a request follows
        // at once; requests are posted to the main thread after it.
        transaction.commit();
    }

    /**
     * Null until an activity exists to attach the fragment to.
     */
    protected DeviceAuthorizationFragment getFragment() {
        if (_fragment == null) {
            initFragment();
        }

        return _fragment;
    }
    //endregion

    //region device permission api
    public boolean checkSelfPermission(String permission) {
        Activity activity = getUnityActivity();

        // Without an activity the permission is reported as not granted.
        if (activity == null) {
            Log.i(TAG, "checkSelfPermission: can NOT get needed activity.");

            return false;
        }

        // Any code other than PERMISSION_GRANTED, such as PERMISSION_DENIED, counts as not
        // allowed.
        int code = ContextCompat.checkSelfPermission(activity, permission);
        boolean allowed = code == PackageManager.PERMISSION_GRANTED;

        Log.i(TAG, "checkSelfPermission: permission - " + permission + ", code - " + code);

        return allowed;
    }

    public boolean shouldShowRequestPermissionRationale(String permission) {
        // The rationale check goes through the fragment rather than the activity; with no fragment
        // it answers false.
        DeviceAuthorizationFragment fragment = getFragment();

        if (fragment == null) {
            Log.i(TAG, "shouldShowRequestPermissionRationale: can NOT get needed fragment.");

            return false;
        }
        boolean show = fragment.shouldShowRequestPermissionRationale(permission);

        Log.i(TAG, "shouldShowRequestPermissionRationale: permission - " + permission + ", show - " + show);

        return show;
    }

    public void requestPermissions(String[] permissions, int code) {
        DeviceAuthorizationFragment fragment = getFragment();

        if (fragment == null) {
            Log.i(TAG, "requestPermissions: can NOT get needed fragment.");

            return;
        }

        Log.i(TAG, "requestPermissions: requestCode - " + code);

        // Android returns this same request code with the result, which lets Unity match each
        // answer to its request.
        new Handler(Looper.getMainLooper()).post(() -> fragment.requestPermissions(permissions, code));
    }
    //endregion

    //region system permission callback
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Builds {"requestCode": n, "permissions": [...], "grantResults": [...]}, turning each raw
        // result into a boolean; code 7 with CAMERA granted gives
        // {"requestCode":7,"permissions":["android.permission.CAMERA"],"grantResults":[true]}.
        JSONObject json = new JSONObject();
        try {
            json.put("requestCode", code);

            JSONArray permissionArray = new JSONArray();
            // A null permissions or results array throws inside the try.
            for (String permission : permissions) {
                permissionArray.put(permission);
            }
            json.put("permissions", permissionArray);

            JSONArray resultArray = new JSONArray();
            for (int r : results) {
                boolean allowed = r == PackageManager.PERMISSION_GRANTED;
                resultArray.put(allowed);
            }
            json.put("grantResults", resultArray);
        } catch (Exception e) {
            Log.i(TAG, "onRequestPermissionsResult: exception - " + e.getMessage());
        }

        String message = json.toString();
        Log.i(TAG, "onRequestPermissionsResult: " + message);

        unitySendMessage("onRequestPermissionsResult", message);
    }
    //endregion
}
