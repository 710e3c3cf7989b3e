/*
 * Links the BMCangur activity to its walkie-talkie service. On connect it stores the service and
 * attaches the activity's handler so that service messages reach MonitorHandler, then refreshes
 * the controls and indicators. Only a service in state 0 gets the activity's settings, status
 * 900317, manual mode switched off, an auto-start when autoStart is set, and the start selector
 * turned off.
 */
package local.mgarcia.apps.babymonitor;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class MonitorServiceConnection implements ServiceConnection {
  final BMCangur activity;

  MonitorServiceConnection(BMCangur activity) {
    this.activity = activity;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
    // The binder must be a ServiceBinder, or this cast throws.
    activity.service = ((ServiceBinder)service).getService();
    activity.service.attachHandler(activity.handler);

    activity.updateControls();
    activity.updateIndicators();

    if (activity.service.getState() == 0) {
      activity.service.applySettings(activity.settings);
      activity.showStatus(900317);
      activity.service.setManual(false);
      if (activity.autoStart) {
        activity.startMonitoring();
      }

      activity.startSelector.setOn(false);
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name) {
    // Clearing the field makes the null checks elsewhere skip service calls after an unexpected
    // disconnect.
    activity.service = null;
  }
}
