/*
 * Reads ambient temperature by polling every 60 seconds through SensorBase and passes every
 * reading, changed or not, to its listener. The sensor type is looked up on start.
 * celsiusToFahrenheit converts readings but leaves the -999999 unread marker as it is.
 */
package local.mgarcia.apps.sensors;

import android.content.Context;
import android.hardware.Sensor;

public final class TemperatureSensor extends SensorBase {

    private boolean disabled = false;
    /**
     * Static, so it is shared by all instances. The constructor passes its current value, -9999
     * before any startAmbient, and startAmbient sets the real type.
     */
    private static int ambientType = -9999;

    public TemperatureSensor(Context context, SensorValueListener listener) {
        super(context, ambientType, listener);
    }

    public final boolean startAmbient() {
        // Looked up by reflection so older API levels without the constant still load
        try {
        	// If the lookup fails, ambientType keeps its previous value.
        	ambientType = (Integer)Sensor.class.getDeclaredField("TYPE_AMBIENT_TEMPERATURE").get(null);
        } catch (Exception e) {}
        
        setSensorType(ambientType);
        return startPolling(60000);
    }

    public final void stop() {
        stopSensor();
    }

    public static float celsiusToFahrenheit(float value) {
        // For example, 25 gives 9 * 25 / 5 + 32 = 77.
        if (value != -999999)
            return 9.0f * value / 5.0f + 32.0f;
        else
            return value;
    }

    @Override
    public final void onValueChanged(float value) {
        this.value = value;

        if (listener != null)
            listener.onValueChanged(value);
    }

    public final void disable() {
        disabled = true;
    }

    public final void enable() {
        disabled = false;
    }
}
