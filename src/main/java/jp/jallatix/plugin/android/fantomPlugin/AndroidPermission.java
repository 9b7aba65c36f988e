/*
 * Runs runtime permission requests one at a time from a FIFO queue. The head request is checked,
 * optionally explained in a dialog, and then asked of the Activity. The Activity's result must be
 * passed to onRequestPermissionsResult, which reports PERMISSION_GRANTED or PERMISSION_DENIED to
 * the head's callback. It then calls next, as the other completion paths do.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import java.util.LinkedList;
import java.util.List;

public final class AndroidPermission {

	/**
	 * The last Activity given to requestPermission, shared by all queued requests.
	 */
	private static Context context;
	/**
	 * The head entry is the request in progress; it stays queued until its result is reported.
	 */
	private static List<RequestData> queue = new LinkedList<RequestData>();

	/**
	 * Only the head request is in progress, so one code tells the plug-in's answers from others.
	 */
	private static final int REQUEST_CODE = 1000;

	private static class RequestData {
		public int requestCode;
		public String permission;
		public String title;
		public String message;
		public String style;
		public UnityCallback callback;

		public void setResult(String value) {
			callback.setReturnValue(value);
		}

		public void invoke() {
			callback.invoke();
		}
		
	}

	/**
	 * Drops pending requests without invoking their callbacks.
	 */
	static void release() {
		queue.clear();
		context = null;
	}

	private static void start() {
		if(queue.size() > 0) {
			RequestData data = queue.get(0);
			checkPermissionAndRequest(data);
		}
	}

	/**
	 * Removes the finished head and starts the new head, if any.
	 */
	private static void next() {
		if(queue.size() > 0) {
			queue.remove(0);
			start();
		}
	}

	/**
	 * context must be the Activity. The request is queued and starts when no other is in progress.
	 */
	public static final void requestPermission(Context context, String permission, String title, String message, String style, UnityCallback callback) {
		AndroidPermission.context = context;
		RequestData data = new RequestData();
		data.requestCode = REQUEST_CODE;
		data.permission = permission;
		data.title = title;
		data.message = message;
		data.style = style;
		data.callback = callback;
		queue.add(data);
		if(queue.size() == 1) start();
	}

	public static final boolean checkPermission(Context context, String permission) {
		boolean result = false;
		try {
			PackageManager pm = context.getPackageManager();
			int ret = pm.checkPermission(permission, context.getPackageName());
			result = (ret == PackageManager.PERMISSION_GRANTED);
		}
		catch(Exception e) {
			if(AndroidDebug.debuggable) AndroidDebug.debug("checkPermission failed:\n" + e.toString());
		}
		return result;
	}

	/**
	 * A permission already held is reported at once. Otherwise, if a rationale should be shown,
	 * the real request waits until the dialog is dismissed, and the answer arrives through
	 * onRequestPermissionsResult. A context that is not an Activity fails the cast and is reported
	 * as denied.
	 */
	private static void checkPermissionAndRequest(final RequestData data) {
		boolean bPermissionGranted = checkPermission(context, data.permission);
		if(!bPermissionGranted) {
			try {
				final Activity activity = (Activity) context;
				if(activity.shouldShowRequestPermissionRationale(data.permission)) {
					if(Utils.isNullOrEmpty(data.title)) data.title = "Permission is required";
					if(Utils.isNullOrEmpty(data.message)) data.message = "To use this function, please grant the following permission.";
					AndroidSystem.createAlertDialogBuilder(context, data.style)
					.setTitle(data.title).setMessage(data.message).setPositiveButton("OK", null)
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							requestPermission(context, data.requestCode, data.permission);
						}
					})
					.show();
				}
				else {
					requestPermission(context, data.requestCode, data.permission);
				}
			}
			catch(Exception e) {
				data.setResult(bPermissionGranted ? "PERMISSION_GRANTED" : "PERMISSION_DENIED");
				data.invoke();
				next();
			}
		}
		else {
			data.setResult("PERMISSION_GRANTED");
			data.invoke();
			next();
		}
	}

	private static void requestPermission(Context context, int requestCode, String permission) {
		try {
			final Activity activity = (Activity) context;
			String[] permissions = new String[]{permission};
			activity.requestPermissions(permissions, requestCode);
		}
		catch(Exception e) {
		}
	}

	/**
	 * True only when the result belongs to the head request; an empty queue or another code
	 * returns false so the caller can handle it. An empty grantResults, as on an interrupted
	 * request, counts as denied.
	 */
	static final boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(queue.size() == 0) return false;
		boolean result = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		RequestData data = queue.get(0);
		if(requestCode == data.requestCode) {
			data.setResult(result ? "PERMISSION_GRANTED" : "PERMISSION_DENIED");
			data.invoke();
			next();
			return true;
		}
		return false;
	}
}
