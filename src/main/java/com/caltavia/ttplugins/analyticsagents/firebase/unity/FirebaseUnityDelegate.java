/*
 * Holds the Unity messenger for Firebase use and has no behaviour of its own.
 */
package com.caltavia.ttplugins.analyticsagents.firebase.unity;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

public final class FirebaseUnityDelegate
{
    public final TTPUnityMessenger messenger;

    public FirebaseUnityDelegate(final TTPUnityMessenger messenger)
    {
        this.messenger = messenger;
    }
}
