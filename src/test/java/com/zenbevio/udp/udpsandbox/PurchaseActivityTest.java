/*
 * Checks that each of the purchase screen's two buttons closes the activity and logs, under
 * UDPPurchasing.TAG, the matching call: confirmPurchase or cancelPurchase.
 */
package com.zenbevio.udp.udpsandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

	/**
	 * Starts a fresh activity and requires exactly one view whose text matches the string
	 * resource. It clicks that view, requires the activity to be finishing, and returns the first
	 * message logged under the tag.
	 */
	private static String press(int textId) {
		PurchaseActivity activity = Robolectric.setupActivity(PurchaseActivity.class);
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		found.get(0).performClick();
		assertTrue(activity.isFinishing());
		return ShadowLog.getLogsForTag(UDPPurchasing.TAG).get(0).msg;
	}

	@Test
	public void confirmReachesConfirmPurchaseAndFinishes() {
		assertTrue(press(R.string.udp_confirm).startsWith("confirmPurchase"));
	}

	@Test
	public void cancelReachesCancelPurchaseAndFinishes() {
		assertTrue(press(R.string.udp_cancel).startsWith("cancelPurchase"));
	}
}
