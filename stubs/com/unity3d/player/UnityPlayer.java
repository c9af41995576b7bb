// Stand-in for the Unity engine's player (the engine is not rebuilt here).
// UnitySendMessage keeps every message the game sends so that a run can show it.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, as "object.method:text", oldest first. */
    public static final List<String> sent = new ArrayList<>();

    /**
     * This only records the message, while Unity delivers it to the object's method.
     */
    public static void UnitySendMessage(String object, String method, String text) {
        synchronized (sent) {
            sent.add(object + "." + method + ":" + text);
        }
    }
}
