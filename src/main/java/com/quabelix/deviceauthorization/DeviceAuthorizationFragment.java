/*
 * Android delivers a permission answer to the fragment that asked for it, so this override is how
 * the binding singleton hears the outcome; the arrays pass through unchanged.
 */
package com.quabelix.deviceauthorization;

import android.app.Fragment;

/**
 * Headless fragment that DeviceAuthorizationBinding adds to the Unity activity: it asks for
 * permissions and hands the system's answer back to the binding.
 */
public class DeviceAuthorizationFragment extends Fragment {

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DeviceAuthorizationBinding.instance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
