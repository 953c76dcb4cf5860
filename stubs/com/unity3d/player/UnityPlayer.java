// Stand-in for the Unity engine's player class (Unity is the host program and is not rebuilt):
// the host sets currentActivity, and each UnitySendMessage is recorded and printed.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent to Unity, as "gameObject.method(message)". */
    public static final List<String> messages = new CopyOnWriteArrayList<>(); // modules send from their own threads too

    /**
     * Only records and prints, unlike Unity, which calls that method on the named GameObject.
     */
    public static synchronized void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        messages.add(line);
        System.out.println("Unity <- " + line);
    }
}
