/*
 * Takes one battery-change broadcast for BatteryMonitor.requestLevel. It unregisters itself, then
 * stores the level as an integer percentage, without touching the charging flag or calling the
 * listener.
 */
package local.mgarcia.apps.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

final class OneShotLevelReceiver extends BroadcastReceiver {
    final BatteryMonitor monitor;

    OneShotLevelReceiver(BatteryMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            // only one reading is needed
            context.unregisterReceiver(this);
        } catch (Exception ex) {
            // skip
        }

        int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale    = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Invalid extras leave the placeholder that requestLevel wrote.
        if ((rawLevel >= 0) && (scale > 0)) {
            monitor.level = (rawLevel * 100) / scale;
        }
    }
}
