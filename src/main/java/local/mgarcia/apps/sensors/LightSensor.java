package local.mgarcia.apps.sensors;

import android.content.Context;
import android.hardware.Sensor;

/**
 * Polls the light sensor every 5 seconds and reports only when the value changes.
 */
public final class LightSensor extends SensorBase {

	public LightSensor(Context context, SensorValueListener listener) {
		super(context, Sensor.TYPE_LIGHT, listener);
	}

    public final boolean startDefault() {
        return startPolling(5000);
    }

    public final void stop() {
        stopSensor();
    }

    @Override
    public final void onValueChanged(float value) {
        
    	// A level read from the light sensor state file takes precedence over the event value
    	if (overrideValues[0] != -999999)
    		value = overrideValues[0];
    	
        if ((listener != null) && (value != this.value)) {
        	listener.onValueChanged(value);
        	this.value = value;
        }
    }
}
