package jp.jallatix.plugin.android.fantomPlugin;

import com.unity3d.player.UnityPlayer;

/**
 * The way back to Unity: invoke() hands returnValue to the receiver that the Unity side named, a
 * game object and its method. With no receiver (the no-argument constructor, or after dispose())
 * nothing is sent.
 */
public class UnityCallback {
	private String gameObject;
	private String method;
	public String returnValue = "";

	public UnityCallback() {
	}

	public UnityCallback(String gameObject, String method) {
		this.gameObject = gameObject;
		this.method = method;
	}

	public void setReturnValue(String value) {
		returnValue = value;
	}

	public void invoke() {
		if(gameObject != null && method != null) UnityPlayer.UnitySendMessage(gameObject, method, returnValue);
	}

	public void dispose() {
		gameObject = null;
		method = null;
	}
}
