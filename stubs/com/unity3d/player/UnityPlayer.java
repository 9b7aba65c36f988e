// Stand-in for the Unity engine's UnityPlayer, which a game's own build brings: it only logs
// each message that the plug-in sends to a game object, instead of delivering it to a script.
package com.unity3d.player;

import android.util.Log;

public final class UnityPlayer {
	public static final String TAG = "UnityPlayer";

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + " " + method + " " + message);
	}
}
