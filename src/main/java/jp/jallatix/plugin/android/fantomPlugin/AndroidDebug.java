/*
 * The debug method sends text to a replaceable callback, but only while debuggable is set. The log
 * methods append to an in-memory buffer on every call, and getLog returns all of it.
 */
package jp.jallatix.plugin.android.fantomPlugin;

public final class AndroidDebug {
	public static boolean debuggable;
	private static UnityCallback debugCallback = new UnityCallback();
	private static final StringBuilder sb = new StringBuilder(1024);

	public static final void debug(Object obj) {
		if(debuggable) {
			debugCallback.setReturnValue(obj.toString());
			debugCallback.invoke();
	    }
	}

	public static final void setDebugCallback(UnityCallback callback) {
		debugCallback = callback;
	}

	public static final String getLog() {
		return sb.toString();
	}

	public static final void log(Object obj) {
		log(obj, true);
	}

	public static final void log(Object obj, boolean newLine) {
		sb.append(obj);
		if(newLine) sb.append("\n");
	}
}
