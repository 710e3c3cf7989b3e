/*
 * Callback that receives one new sensor reading as a float.
 */
package local.mgarcia.apps.sensors;

public interface SensorValueListener {

    public void onValueChanged(float value);

}
