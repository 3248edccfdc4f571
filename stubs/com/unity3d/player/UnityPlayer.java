package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's player (the engine is not here). UnitySendMessage hands the message for the
 * game object's method to android.util.Log under the tag "UnityPlayer", as
 * "gameObject.method: message", where a run reads it (Robolectric's ShadowLog).
 */
public final class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    private UnityPlayer() {}

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + ": " + message);
    }
}
