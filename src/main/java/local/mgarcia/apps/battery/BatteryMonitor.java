package local.mgarcia.apps.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Battery state of the device.
 *
 * <p>Keeps the last observed battery level and charging state. The caller can
 * either ask for a single fresh reading or register a live broadcast receiver
 * that fires on every battery change. */
public final class BatteryMonitor {
    int level = 0;
    boolean charging = false;

    BatteryListener listener = null;

    BroadcastReceiver receiver = null;
    IntentFilter filter = null;

    /** Used to register the battery receivers. */
    Context context;

    /** Creates a BatteryMonitor - call {@link #requestLevel()}
     * or {@link #startMonitoring()} before relying on the stored state.
     * @param context an android context
     * @param listener notified on every change while monitoring, may be null */
    public BatteryMonitor(Context context, BatteryListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public final int getLevel() {
        return this.level;
    }

    public final boolean isCharging() {
        return this.charging;
    }

    /** Asks the platform for a fresh battery reading. */
    public final void requestLevel() {
        // Placeholder far above any real percentage, so a reader can tell no reading has arrived
        // yet; the one-shot receiver overwrites it only when the broadcast carries a valid level
        // and scale.
        this.level = 9999999;

        // Set up a intent filter to pick battery level
        BroadcastReceiver broadcastReceiver = new OneShotLevelReceiver(this);
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so registration normally delivers the last broadcast
        // right away and the one-shot receiver fires without waiting for a change.
        this.context.registerReceiver(broadcastReceiver, iFilter);
    }

    /** Registers a live broadcast receiver that updates the stored battery
     *  state whenever the platform reports a new one. Call {@link #stopMonitoring}
     *  to tear it down. */
    public final void startMonitoring() {
        // Guards against double registration; a second call while monitoring is a no-op.
        if (this.receiver == null) {
            this.receiver = new BatteryStateReceiver(this);
            this.filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            this.context.registerReceiver(this.receiver, this.filter);
        }
    }

    public final void stopMonitoring() {
        if (this.receiver != null) {
            // The receiver reference is cleared only after a successful unregister, so a failed
            // unregister leaves it set and startMonitoring stays a no-op.
            try {
                this.context.unregisterReceiver(this.receiver);
                this.receiver = null;
            } catch (Exception ex) {
                // not much we can do about it, maybe it is already gone..
            }
        }
    }
}
