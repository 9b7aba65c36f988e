/*
 * Unity's launcher activity, with Android's callbacks routed to the plug-in's static handlers.
 * Results, permission answers and key events go to the handler first, and Unity's own handling
 * runs only when that handler returns false. Sensor listening follows resume and pause, and
 * destroy releases all four handlers before the activity itself.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.content.Intent;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher activity that Unity runs: hands Android's events on to the plug-in.
 */
public class PluginActivity extends UnityPlayerActivity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(!AndroidResults.onActivityResult(requestCode, resultCode, data, this)) super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(!AndroidPermission.onRequestPermissionsResult(requestCode, permissions, grantResults)) super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A key that the handler consumes never reaches Unity.
		return AndroidHardKey.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AndroidSensor.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AndroidSensor.onPause();
	}

	@Override
	protected void onDestroy() {
		AndroidResults.release();
		AndroidPermission.release();
		AndroidHardKey.release();
		AndroidSensor.release();
		super.onDestroy();
	}
}
