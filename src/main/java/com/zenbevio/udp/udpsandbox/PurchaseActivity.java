/*
 * Shows a purchase confirmation screen, passes the user's Confirm or Cancel click to the
 * UDPPurchasing singleton, then closes the activity.
 */
package com.zenbevio.udp.udpsandbox;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class PurchaseActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.udp_purchase_confirm_activity);
        // The confirm button is looked up only to reach the root view, so the whole window gets a
        // white background.
        findViewById(R.id.btnConfirm).getRootView().setBackgroundColor(getResources().getColor(android.R.color.white));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // Click handler bound by name from the layout
    public void Confirm(View view)
    {
        UDPPurchasing.getInstance().confirmPurchase();
        finish();
    }

    // Click handler bound by name from the layout
    public void Cancel(View view)
    {
        UDPPurchasing.getInstance().cancelPurchase();
        finish();
    }
}
