/*
 * Turns the two social callbacks into Unity messages through the injected messenger; it keeps no
 * other state.
 */
package com.caltavia.ttplugins.social.unity;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.social.TTPSocialDelegate;

/** Relays the sign-in results to Unity: OnSignIn("true"|"false") and OnSignOut. */
public class TTPUnitySocialDelegate implements TTPSocialDelegate {
    private final TTPUnityMessenger mUnityMessenger;

    public TTPUnitySocialDelegate(TTPUnityMessenger messenger) {
        mUnityMessenger = messenger;
    }

    @Override
    public void onSignIn(boolean success) {
        // Boolean.toString gives lowercase "true" or "false", which is the text Unity receives.
        mUnityMessenger.unitySendMessage("OnSignIn", Boolean.toString(success));
    }

    @Override
    public void onSignOut() {
        // Sign-out always sends an empty message body.
        mUnityMessenger.unitySendMessage("OnSignOut", "");
    }
}
