/*
 * Checks how the launcher activity from LauncherTest handles volume keys and debug output, reading
 * what reached Unity through sent(). AndroidHardKey.volumeOperation and AndroidDebug.debuggable
 * are static, so changes survive between tests unless reset.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HardKeyAndDebugTest extends LauncherTest {

	/**
	 * Restores both static flags so one test's setting cannot leak into the next.
	 */
	@After
	public void restoreDefaults() {
		AndroidHardKey.volumeOperation = true;
		AndroidDebug.debuggable = false;
	}

	/**
	 * Returns true when the activity consumed the key.
	 */
	private boolean press(int action, int keyCode) {
		return activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
	}

	@Test
	public void volumeKeysAreConsumedOnlyWithVolumeOperationOffAndFireOnKeyUp() {
		AndroidHardKey.setKeyVolumeUpListener(new UnityCallback("Main", "OnVolumeUp"));
		AndroidHardKey.setKeyVolumeDownListener(new UnityCallback("Main", "OnVolumeDown"));
		// Clearing here makes sent() count only the key messages that follow.
		ShadowLog.clear();
		AndroidHardKey.volumeOperation = false;
		assertTrue(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Key down sends nothing; the message comes on key up.
		assertEquals(0, sent().size());
		assertTrue(press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		AndroidHardKey.volumeOperation = true;
		// With volumeOperation on, keys go unconsumed, yet volume down still reaches Unity.
		assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(press(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		assertFalse(press(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// Each message ends in a space because its text is empty.
		assertEquals(Arrays.asList("Main OnVolumeUp ", "Main OnVolumeDown "), sent());
	}

	@Test
	public void debugTextReachesItsReceiverOnlyWhileDebuggable() {
		AndroidDebug.setDebugCallback(new UnityCallback("Main", "OnDebug"));
		ShadowLog.clear();
		// Not debuggable yet, so "hidden" never arrives.
		AndroidDebug.debug("hidden");
		AndroidDebug.debuggable = true;
		AndroidDebug.debug("shown");
		assertEquals(Arrays.asList("Main OnDebug shown"), sent());
	}

	@Test
	public void loggedLinesAreFetchedBack() {
		AndroidDebug.log("a");
		AndroidDebug.log("b", false);
		AndroidDebug.log("c");
		// log with false adds no newline, so "b" joins "c"; endsWith allows earlier log lines.
		assertTrue(AndroidDebug.getLog().endsWith("a\nbc\n"));
	}
}
