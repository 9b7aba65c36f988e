package jp.jallatix.plugin.android.fantomPlugin;

import android.app.AlertDialog;
import android.content.Context;

public final class AndroidSystem {

	/**
	 * style names a theme: the app's own by its name, or Android's as e.g.
	 * "android:Theme.Material.Dialog.Alert". A name that is empty or names none gives a plain builder.
	 */
	public static final AlertDialog.Builder createAlertDialogBuilder(Context context, String style) {
		int themeId = 0;
		if(!Utils.isNullOrEmpty(style)) themeId = context.getResources().getIdentifier(style, "style", context.getPackageName());
		return themeId != 0 ? new AlertDialog.Builder(context, themeId) : new AlertDialog.Builder(context);
	}
}
