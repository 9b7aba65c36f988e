/*
 * Lets the host pass key events to dispatchKeyEvent, which runs a registered callback when a
 * volume key is released. When volumeOperation is false, it consumes both press and release so the
 * system volume stays unchanged. Each key holds one callback, and setting a new one disposes the
 * old one.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.view.KeyEvent;

public final class AndroidHardKey {
	
	public static boolean volumeOperation = true;

	private static UnityCallback KeyVolumeUpListener;
	private static UnityCallback KeyVolumeDownListener;

	public final static void setKeyVolumeUpListener(UnityCallback callback) {
		releaseKeyVolumeUpListener();
		KeyVolumeUpListener = callback;
	}

	public final static void setKeyVolumeDownListener(UnityCallback callback) {
		releaseKeyVolumeDownListener();
		KeyVolumeDownListener = callback;
	}

	public final static void invokeKeyVolumeUp() {
		if(KeyVolumeUpListener != null) KeyVolumeUpListener.invoke();
	}

	public final static void invokeKeyVolumeDown() {
		if(KeyVolumeDownListener != null) KeyVolumeDownListener.invoke();
	}

	public final static void releaseKeyVolumeUpListener() {
		if(KeyVolumeUpListener != null) {
			KeyVolumeUpListener.dispose();
			KeyVolumeUpListener = null;
		}
	}

	public final static void releaseKeyVolumeDownListener() {
		if(KeyVolumeDownListener != null) {
			KeyVolumeDownListener.dispose();
			KeyVolumeDownListener = null;
		}
	}

	public final static void release() {
		releaseKeyVolumeUpListener();
		releaseKeyVolumeDownListener();
	}

	/**
	 * Returns true to consume the event. Callbacks run on release whatever volumeOperation says,
	 * so with it on, the volume changes as well; other keys return false.
	 */
	public static boolean dispatchKeyEvent(KeyEvent e) {
		if(e.getAction() == KeyEvent.ACTION_DOWN) {
			switch(e.getKeyCode()) {           
				case KeyEvent.KEYCODE_VOLUME_UP:
					if(!volumeOperation) return true;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					if(!volumeOperation) return true;
					break;
			}
		}
		else if(e.getAction() == KeyEvent.ACTION_UP) {
			switch(e.getKeyCode()) {
				case KeyEvent.KEYCODE_VOLUME_UP:
					invokeKeyVolumeUp();
					if(!volumeOperation) return true;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					invokeKeyVolumeDown();
					if(!volumeOperation) return true;
					break;
			}
		}
		return false;
	}
}
