package local.mgarcia.apps.battery;

/** Callback interface for {@link BatteryMonitor#startMonitoring()}.
 *
 *  <p>Reports the battery charge level in integer percentage.
 */
public interface BatteryListener {
    /**
     * Called on the receiver's thread with the last valid percentage, which may be unchanged from
     * the previous call.
     */
    public void onLevelChanged(int percentage);
}
