package jp.jallatix.plugin.android.fantomPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;
import com.zenbevio.udp.udpsandbox.PurchaseActivity;
import com.zenbevio.udp.udpsandbox.R;
import com.zenbevio.udp.udpsandbox.UDPPurchasing;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the Unity player's and a game script's part, and prints what reaches Unity.
 * Run: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		// the Unity player starts the launcher activity
		PluginActivity activity = Robolectric.setupActivity(PluginActivity.class);
		ShadowActivity shadow = shadowOf(activity);

		// a script registers its receivers
		AndroidResults.addListener("RESULTS_OPEN_DOCUMENT", new UnityCallback("Main", "OnOpenDocument"));
		AndroidResults.addListener("ERROR_OPEN_DOCUMENT", new UnityCallback("Main", "OnOpenDocumentError"));

		// a document pick, answered with a file
		File file = new File(activity.getFilesDir(), "note.txt");
		try(FileWriter w = new FileWriter(file)) { w.write("hello"); }
		activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT), 30);
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

		// a document pick, cancelled
		activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT), 30);
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);

		// the purchase sandbox's screen, confirmed
		PurchaseActivity purchase = Robolectric.setupActivity(PurchaseActivity.class);
		purchase.findViewById(R.id.btnConfirm).performClick();

		for(ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if(item.tag.equals(UnityPlayer.TAG) || item.tag.equals(UDPPurchasing.TAG)) System.out.println(item.tag + ": " + item.msg);
		}
	}
}
