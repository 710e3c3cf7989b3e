/*
 * Base for sensors that report one value through onValueChanged, which subclasses implement.
 * startPolling registers a SensorManager listener for sensorType. With a nonzero interval, the
 * listener is dropped at once and a Timer runs SensorTimeoutTask each period to register it again.
 * SensorChangeListener unregisters after the first event, so each period yields one reading. The
 * helper classes read and write the fields values, sensor, interval and registered directly.
 * stopSensor unregisters the listener and cancels the timer.
 */
package local.mgarcia.apps.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

public abstract class SensorBase implements SensorValueListener {

	protected static final String TAG = SensorBase.class.getSimpleName();

    /**
     * Length of values and overrideValues; the constructor sets it to 1.
     */
    protected int valueCount;
    protected float value;
    protected float[] values;
    protected SensorValueListener listener;
    /**
     * A TimerTask cannot be scheduled twice, so each start of polling schedules a new one.
     */
    private TimerTask timeoutTask;


    protected Context context = null;
    /**
     * An entry other than -999999 replaces the event value in a subclass. It is filled only for
     * the light sensor, from its state file.
     */
    protected float[] overrideValues;
    protected SensorManager sensorManager = null;
    protected Sensor sensor = null;
    protected int sensorType = 0;
    /**
     * True while changeListener is registered; register returns true at once without
     * re-registering when it is set.
     */
    protected boolean registered = false;
    /**
     * Poll period in milliseconds; 0 means listen continuously without a timer.
     */
    protected long interval = 0;

    private Timer timer;
    /**
     * Registrations since the last startPolling. The light state file is read only once this is
     * above 0, so the first registration skips it.
     */
    private int attempts;


    public SensorBase(Context context, int sensorType, SensorValueListener listener) {
        this.timeoutTask =  new SensorTimeoutTask(this);
        this.context = context;
        this.listener = listener;
        this.valueCount = 1;
        this.sensorType = sensorType;
        // -999999 marks a value that has not been read yet
        value = -999999;
    }

    protected final boolean startPolling(long interval) {
        boolean result = false;

        this.interval = interval;
        // Registering first checks that a default sensor exists; without one, no timer starts and
        // false is returned.
        if (register(sensorType)) {

            // A running timer is cancelled so that a restart does not leave two timers
            // registering.
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }

            if (interval != 0) {
                // The timer's first run has zero delay and registers again. With an interval of
                // 5000, registrations happen at 0, 5000 and 10000 ms, and so on.
                unregister();
                attempts = 0;
                timer = new Timer();
                timeoutTask = new SensorTimeoutTask(this);
                timer.schedule(timeoutTask, 0, interval);
            }

            result = true;
        }

        return result;
    }

    boolean register(int sensorType) {

        if (registered == false) {
        
        	// Both arrays are rebuilt with -999999 on every registration, so an override read in
        	// an earlier period is cleared before the file is read again.
        	values = new float[valueCount];
            overrideValues = new float[valueCount];
            
            for (int i = 0; i < valueCount; i++) {
            	values[i] = -999999;
                overrideValues[i] = -999999;
            }
        	
            boolean result = false;

            try {
                sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getDefaultSensor(sensorType);
                // A device without this sensor gets no events, so it is not registered.
                if (sensor == null)
                    return result;
                result = true;
                registered = true;

                // A missing state file leaves the override at -999999.
                if (attempts > 0 && this.sensorType == Sensor.TYPE_LIGHT) {
                    try {
                        Scanner scanner = new Scanner(new File("/sys/devices/virtual/lightsensor/switch_cmd/lightsensor_file_state"));
                        int level = scanner.nextInt();
                        scanner.close();
                        overrideValues[0] = level * 1.0f;
                    } catch (FileNotFoundException e) {}
                }

                attempts++;
                sensorManager.registerListener(changeListener, sensor, SensorManager.SENSOR_DELAY_UI);
                return true;
                
            } catch (Exception e) {
                return result;
            }

        } else
            return true;
    }


    protected final void unregister() {

        if (registered) {
            try {
                // Clearing sensorManager and sensor makes the next register look both up again.
                sensorManager.unregisterListener(changeListener);
                sensorManager = null;
                sensor = null;
                registered = false;
            } catch (Exception e) {}
        }
    }

    /**
     * One listener instance is kept so that unregisterListener removes the same object that was
     * registered.
     */
    private final SensorEventListener changeListener = new SensorChangeListener(this);


    protected final void stopSensor() {

        unregister();

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }



    /**
     * Affects only later registrations; a listener that is already registered keeps its sensor.
     */
    protected final void setSensorType(int sensorType) {
        this.sensorType = sensorType;
    }
}
