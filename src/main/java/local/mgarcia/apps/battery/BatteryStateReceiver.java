/*
 * Receives battery-change broadcasts for a BatteryMonitor during live monitoring, writes the
 * monitor's level and charging fields directly, and then passes the new level to the monitor's
 * listener.
 */
package local.mgarcia.apps.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

final class BatteryStateReceiver extends BroadcastReceiver {
    final BatteryMonitor monitor;

    BatteryStateReceiver(BatteryMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale    = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        if ((rawLevel >= 0) && (scale > 0)) {
            // With rawLevel 45 and scale 50 this gives 4500 / 50 = 90. Missing or invalid extras
            // keep the previous level.
            monitor.level = (rawLevel * 100) / scale;
        }

        // Are we plugged in (AC or USB)?
        int status = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        // A missing extra (-1) or any plug value other than AC or USB clears the flag.
        monitor.charging =   (status == BatteryManager.BATTERY_PLUGGED_AC)
                          || (status == BatteryManager.BATTERY_PLUGGED_USB);

        // Exceptions thrown by the listener stop here.
        try {
            if (monitor.listener != null) {
                monitor.listener.onLevelChanged(monitor.level);
            }
        } catch (Exception ex) {
            // skip
        }
    }
}
