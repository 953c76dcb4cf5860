/*
 * Constructed with the game activity and the Unity messenger; construction stores nothing and has
 * no side effects.
 */
package com.caltavia.ttplugins.core;

import android.app.Activity;

import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

/** On-demand resources service for Unity; the build's callers use none of its members yet. */
public class TTPOnDemandResources {
    public TTPOnDemandResources(Activity activity, TTPUnityMessenger messenger) {
    }
}
