// Stand-in for the purchase sandbox's billing side, which can't be had here: it logs which
// outcome the purchase screen reported and confirms no payment.
package com.zenbevio.udp.udpsandbox;

import android.util.Log;

public final class UDPPurchasing {
	public static final String TAG = "UDPPurchasing";
	private static final UDPPurchasing instance = new UDPPurchasing();

	public static UDPPurchasing getInstance() {
		return instance;
	}

	public void confirmPurchase() {
		Log.i(TAG, "confirmPurchase: reported, no payment is made by this stand-in");
	}

	public void cancelPurchase() {
		Log.i(TAG, "cancelPurchase: reported");
	}
}
