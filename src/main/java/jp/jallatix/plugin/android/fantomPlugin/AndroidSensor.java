package jp.jallatix.plugin.android.fantomPlugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressLint("NewApi")
public class AndroidSensor implements SensorEventListener {
	private static Context      context = null;

	/**
	 * All maps are keyed by Sensor type. callbacks and sensorDelays outlive a pause, while sensors
	 * and triggers hold only what is registered now.
	 */
	private static final Map<Integer, UnityCallback> callbacks    = new HashMap<Integer, UnityCallback>();
	private static final Map<Integer, Sensor>        sensors      = new HashMap<Integer, Sensor>();
	private static final Map<Integer, Sensor>        triggers     = new HashMap<Integer, Sensor>();
	private static final Map<Integer, Integer>       sensorDelays = new HashMap<Integer, Integer>();

	/**
	 * Types in this set are one-shot trigger sensors and are tracked apart from continuous ones.
	 */
	private static final Set<Integer> triggerTypeTable =  new HashSet<Integer>() { {
			add(Sensor.TYPE_SIGNIFICANT_MOTION);
		} 
	};

	private static final void unregisterAllSensors() {
		SensorManager sensorMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		for(Map.Entry<Integer, Sensor> pair : sensors.entrySet()) {
			try {
				sensorMgr.unregisterListener((SensorEventListener)null, pair.getValue());
			}
			catch(Exception e) {
			}
		}
		sensors.clear();
		triggers.clear();
		AndroidSystem.debug("AndroidSensor unregisterAllSensors.");
	}

	private static final void restoreAllSensors() {
		SensorManager sensorMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		for(Map.Entry<Integer, UnityCallback> pair : callbacks.entrySet()) {
			try {
				Integer sensorType = pair.getKey();
				Sensor sensor = sensorMgr.getDefaultSensor(sensorType);
				if(triggerTypeTable.contains(sensorType)) {
					// trigger sensors are not re-registered here
				}
				else {
					// Each callback type needs a sensorDelays entry. A missing one throws on
					// unboxing, and the catch skips that sensor.
					int delay = sensorDelays.get(sensorType);
					sensorMgr.registerListener((SensorEventListener)null, sensor, delay);
					sensors.put(sensorType, sensor);
				}
			}
			catch(Exception e) {
			}
		}
		AndroidSystem.debug("AndroidSensor restoreAllSensors : sensors.size = " + sensors.size() + ", triggers.size = " + triggers.size());
	}

	/**
	 * unregisterAllSensors reads context, so context is cleared last.
	 */
	private static final void dispose() {
		unregisterAllSensors();
		sensorDelays.clear();
		callbacks.clear();
		context = null;
	}

	public static final void release() {
		if(!isCreated()) return;
		dispose();
	}

	public static final void onResume() {
		if(!isCreated()) return;
		restoreAllSensors();
	}

	public static void onPause() {
		if(!isCreated()) return;
		unregisterAllSensors();
	}

	public static final boolean isCreated() {
		return false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
