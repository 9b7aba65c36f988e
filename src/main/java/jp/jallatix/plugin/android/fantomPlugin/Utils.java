package jp.jallatix.plugin.android.fantomPlugin;

import java.util.List;

import org.json.JSONObject;

public final class Utils {

	public static final boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * True when the key is absent, null or an empty string.
	 */
	public static final boolean isNullOrEmpty(JSONObject json, String key) {
		return json == null || json.isNull(key) || isNullOrEmpty(json.optString(key));
	}

	/**
	 * True when the key is absent, null, or a number of at most 0 (a value that is no number
	 * counts as 0).
	 */
	public static final boolean isNullOrZeroOrNegative(JSONObject json, String key) {
		return json == null || json.isNull(key) || json.optInt(key) <= 0;
	}

	public static final boolean isNullOrZeroOrNegativeLong(JSONObject json, String key) {
		return json == null || json.isNull(key) || json.optLong(key) <= 0;
	}

	/**
	 * -1 for a value that does not parse, so that it reads as an unknown size.
	 */
	public static final long parseLong(String s) {
		try {
			return Long.parseLong(s);
		}
		catch(Exception e) {
			return -1L;
		}
	}

	public static final int[] toIntArray(List<Integer> list) {
		final int[] array = new int[list.size()];
		for(int i = 0; i < array.length; i++) array[i] = list.get(i);
		return array;
	}

	public static final String join(String separator, List<String> list) {
		final StringBuilder sb = new StringBuilder();
		for(int i = 0; i < list.size(); i++) {
			if(i > 0) sb.append(separator);
			sb.append(list.get(i));
		}
		return sb.toString();
	}
}
