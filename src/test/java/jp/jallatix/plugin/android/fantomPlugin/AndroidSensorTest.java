/*
 * Checks AndroidSensor against the activity's lifecycle. A registered accelerometer listener sends
 * each reading to Unity as its values joined by commas. Pausing removes the listener, resuming
 * registers it again for the same sensor, and destroying the activity releases the plug-in's
 * sensor state.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidSensorTest extends LauncherTest {

	@Test
	public void readingsReachTheReceiverWhileTheActivityRuns() {
		ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		AndroidSensor.addSensorListener(activity, Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME, new UnityCallback("Main", "OnSensor"));
		ShadowLog.clear();
		// Values 1, 2.5 and -3 arrive as "1.0,2.5,-3.0".
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{1f, 2.5f, -3f}).build());
		assertEquals(Arrays.asList("Main OnSensor 1.0,2.5,-3.0"), sent());

		// controller drives the activity's lifecycle, so these calls run PluginActivity's onPause
		// and onResume.
		controller.pause();
		assertTrue(sensors.getListeners().isEmpty());
		controller.resume();
		assertEquals(1, sensors.getListeners().size());
		assertTrue(sensors.hasListener(sensors.getListeners().get(0), accelerometer));

		// Destruction runs onDestroy, after which isCreated is false.
		controller.pause().stop().destroy();
		assertFalse(AndroidSensor.isCreated());
	}
}
