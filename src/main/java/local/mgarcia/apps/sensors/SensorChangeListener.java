/*
 * Receives SensorManager events for a SensorBase, copies the event values into it and passes the
 * first value to its onValueChanged. When polling, it unregisters after that event, so the next
 * timer run registers it again.
 */
package local.mgarcia.apps.sensors;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

final class SensorChangeListener implements SensorEventListener {
	final SensorBase sensorBase;

	SensorChangeListener(SensorBase sensorBase) {
		this.sensorBase = sensorBase;
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {

		// Events arriving after unregister has cleared sensor, or from another sensor type, are
		// ignored.
		if ((sensorBase.sensor != null) && (event.sensor.getType() == sensorBase.sensor.getType())) {
			sensorBase.values = event.values;
			sensorBase.onValueChanged(sensorBase.values[0]);

			// When polling, one reading per period is enough
			if (sensorBase.interval != 0)
				sensorBase.unregister();
		}
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
