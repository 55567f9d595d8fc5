/*
 * Stand-in for the Unity engine's UnityPlayer, which this library's host (a Unity game) hands in.
 * It is not the engine: it holds the game's activity and logs, under the tag "Unity", each message
 * that the game object would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
