/*
 * Forwards sensor readings to per-type callbacks as comma-separated floats. Significant motion
 * uses a trigger request, and other types use the one shared listener. onPause unregisters
 * continuous sensors, and onResume registers them again from the saved callbacks and delays, so
 * those maps outlive a pause. A non-null context marks the class as active, and release clears
 * everything.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@SuppressLint("NewApi")
public class AndroidSensor implements SensorEventListener {
	private static Context      context = null;
	/**
	 * One instance receives events for all registered types; sendValues routes them by
	 * sensor.getType().
	 */
	private static final AndroidSensor listener = new AndroidSensor();
	private static final TriggerEventListener triggerListener = new TriggerEventListener() {
		@Override
		public void onTrigger(TriggerEvent event) {
			sendValues(event.sensor, event.values);
		}
	};

	private static final Map<Integer, UnityCallback> callbacks    = new HashMap<Integer, UnityCallback>();
	private static final Map<Integer, Sensor>        sensors      = new HashMap<Integer, Sensor>();
	private static final Map<Integer, Sensor>        triggers     = new HashMap<Integer, Sensor>();
	private static final Map<Integer, Integer>       sensorDelays = new HashMap<Integer, Integer>();

	/**
	 * Types that need requestTriggerSensor instead of registerListener.
	 */
	private static final Set<Integer> triggerTypeTable =  new HashSet<Integer>() { {
			add(Sensor.TYPE_SIGNIFICANT_MOTION);
		} 
	};

	/**
	 * Keeps the callback and delay for the sensor type and registers its sensor. A trigger type is
	 * requested as a one-shot trigger.
	 */
	public static final void addSensorListener(Context context, int sensorType, int delay, UnityCallback callback) {
		// Adding a type again replaces its callback and delay.
		AndroidSensor.context = context;
		callbacks.put(sensorType, callback);
		sensorDelays.put(sensorType, delay);
		SensorManager sensorMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorMgr.getDefaultSensor(sensorType);
		if(triggerTypeTable.contains(sensorType)) {
			sensorMgr.requestTriggerSensor(triggerListener, sensor);
			triggers.put(sensorType, sensor);
		}
		else {
			sensorMgr.registerListener(listener, sensor, delay);
			sensors.put(sensorType, sensor);
		}
	}

	private static final void sendValues(Sensor sensor, float[] values) {
		UnityCallback callback = callbacks.get(sensor.getType());
		if(callback == null) return;
		StringBuilder sb = new StringBuilder();
		// e.g. values {0.1, 9.8, 0.0} become "0.1,9.8,0.0".
		for(int i = 0; i < values.length; i++) {
			if(i > 0) sb.append(",");
			sb.append(values[i]);
		}
		callback.setReturnValue(sb.toString());
		callback.invoke();
	}

	/**
	 * Unregisters continuous sensors and empties both sensor maps; callbacks and delays stay for
	 * restoreAllSensors.
	 */
	private static final void unregisterAllSensors() {
		SensorManager sensorMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		for(Map.Entry<Integer, Sensor> pair : sensors.entrySet()) {
			try {
				sensorMgr.unregisterListener(listener, pair.getValue());
			}
			catch(Exception e) {
			}
		}
		sensors.clear();
		triggers.clear();
		AndroidDebug.debug("AndroidSensor unregisterAllSensors.");
	}

	private static final void restoreAllSensors() {
		SensorManager sensorMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		for(Map.Entry<Integer, UnityCallback> pair : callbacks.entrySet()) {
			try {
				Integer sensorType = pair.getKey();
				// The sensor is looked up again because unregisterAllSensors emptied the map.
				Sensor sensor = sensorMgr.getDefaultSensor(sensorType);
				if(triggerTypeTable.contains(sensorType)) {
					// trigger sensors are not re-registered here
				}
				else {
					int delay = sensorDelays.get(sensorType);
					sensorMgr.registerListener(listener, sensor, delay);
					sensors.put(sensorType, sensor);
				}
			}
			catch(Exception e) {
			}
		}
		AndroidDebug.debug("AndroidSensor restoreAllSensors : sensors.size = " + sensors.size() + ", triggers.size = " + triggers.size());
	}

	private static final void dispose() {
		unregisterAllSensors();
		sensorDelays.clear();
		callbacks.clear();
		context = null;
	}

	public static final void release() {
		// Guards lifecycle calls before any listener was added, when context is null and
		// getSystemService could not be called.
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
		return context != null;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		sendValues(event.sensor, event.values);
	}

	/**
	 * Accuracy changes are not reported.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
