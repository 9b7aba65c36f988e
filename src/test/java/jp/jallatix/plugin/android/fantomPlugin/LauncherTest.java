package jp.jallatix.plugin.android.fantomPlugin;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the launcher activity before each test and destroys it after, as Unity would, so that
 * each test begins with the plug-in released.
 */
abstract class LauncherTest {
	ActivityController<PluginActivity> controller;
	PluginActivity activity;

	@Before
	public void startLauncher() {
		controller = Robolectric.buildActivity(PluginActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void destroyLauncher() {
		if(!activity.isDestroyed()) controller.pause().stop().destroy();
	}

	/** What reached Unity since the log was last cleared, "gameObject method message" each. */
	static List<String> sent() {
		List<String> messages = new ArrayList<>();
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) messages.add(item.msg);
		return messages;
	}
}
