/*
 * Drives AndroidPermission through the launcher activity under Robolectric. Queued requests reach
 * the system one at a time and are answered to Unity in request order. A permission already
 * granted is answered without asking, and a rationale dialog comes before the system request.
 * Answers read back through sent() take the form "object method value".
 */
package jp.jallatix.plugin.android.fantomPlugin;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidPermissionTest extends LauncherTest {

	/**
	 * Every request reports to the object "Main" through the named method. The other arguments are
	 * empty or null, which makes the rationale dialog use the default title and message checked
	 * below.
	 */
	private void request(String permission, String method) {
		AndroidPermission.requestPermission(activity, permission, "", null, "", new UnityCallback("Main", method));
	}

	private PermissionsRequest lastRequest() {
		return shadowOf(activity).getLastRequestedPermission();
	}

	/** Answers the request in progress as the system does, through the activity's result. */
	private void answer(int grantResult) {
		// The extras carry the requested names and one grant result, so only a single-permission
		// request can be answered this way.
		Intent answer = new Intent()
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, lastRequest().requestedPermissions)
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grantResult});
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, answer);
	}

	@Test
	public void queuedRequestsAreAnsweredInOrder() {
		ShadowLog.clear();
		request(CAMERA, "OnCamera");
		request(RECORD_AUDIO, "OnAudio");
		PermissionsRequest first = lastRequest();
		assertArrayEquals(new String[]{CAMERA}, first.requestedPermissions);
		// A result under another request code is not the pending request, so nothing is sent and
		// CAMERA stays waiting.
		activity.onRequestPermissionsResult(first.requestCode + 1, first.requestedPermissions, new int[]{PERMISSION_GRANTED});
		assertEquals(0, sent().size());
		answer(PERMISSION_DENIED);
		// The queued RECORD_AUDIO request reaches the system only after CAMERA is answered.
		assertArrayEquals(new String[]{RECORD_AUDIO}, lastRequest().requestedPermissions);
		answer(PERMISSION_GRANTED);
		assertEquals(Arrays.asList("Main OnCamera PERMISSION_DENIED", "Main OnAudio PERMISSION_GRANTED"), sent());
	}

	@Test
	public void grantedPermissionIsAnsweredAtOnceAndTheNextStarts() {
		// Marking CAMERA as granted in the package info makes the request answer at once, and the
		// queue moves straight on to RECORD_AUDIO.
		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		info.requestedPermissions = new String[]{CAMERA};
		info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
		ShadowLog.clear();
		request(CAMERA, "OnCamera");
		request(RECORD_AUDIO, "OnAudio");
		assertEquals(Arrays.asList("Main OnCamera PERMISSION_GRANTED"), sent());
		assertArrayEquals(new String[]{RECORD_AUDIO}, lastRequest().requestedPermissions);
	}

	@Test
	public void rationaleDialogShowsDefaultTextsAndTheRequestFollowsItsDismissal() {
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
		request(CAMERA, "OnCamera");
		// While the rationale dialog is up, no system request has been made.
		assertNull(lastRequest());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Permission is required", shadowOf(dialog).getTitle().toString());
		assertEquals("To use this function, please grant the following permission.", shadowOf(dialog).getMessage().toString());
		dialog.dismiss();
		// The dismissal reaches its listener through the main looper, so the looper is idled
		// before the request is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new String[]{CAMERA}, lastRequest().requestedPermissions);
	}
}
