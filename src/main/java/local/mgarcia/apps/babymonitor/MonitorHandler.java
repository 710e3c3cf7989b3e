/*
 * Turns messages from the monitoring service into UI updates on the BMCangur activity, choosing
 * the action by each message's what code. The activity's service field may be null while the
 * service is unbound, so the cases that read the service check it first. Codes that are not listed
 * fall to the default case and are ignored.
 */
package local.mgarcia.apps.babymonitor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import local.mgarcia.apps.babymonitor.demo.R;

final class MonitorHandler extends Handler {
  final BMCangur activity;

  MonitorHandler(BMCangur activity) {
    this.activity = activity;
  }

  @Override
  public final void handleMessage(Message msg) {

    switch (msg.what) {
      case 0:
        if (activity.service != null) {
          // The UI is refreshed only when panel and service disagree: the panel is hidden while
          // the state is 2, or shown while the state is 0.
          if (activity.monitorPanel.getVisibility() != View.VISIBLE && activity.service.getState() == 2
              || activity.monitorPanel.getVisibility() == View.VISIBLE && activity.service.getState() == 0) {
            activity.updateUi();
          }
        }

        // Noise is shown on every code 0 message, even with no service bound. getData supplies an
        // empty bundle if none was set, so a missing detectatSoroll reads as false.
        Bundle data = msg.getData();
        activity.showNoise(data.getBoolean("detectatSoroll"));
        break;
      case 1:
        activity.updateUi();
        break;
      case 2:
        activity.showDialog(BMCangur.DIALOG_ERROR_INICIAR_GRAVADOR);
        break;
      case 3:
        if (activity.service != null) {
          activity.showBattery(msg.arg1, activity.service.isCharging());
        }
        break;
      case 4:
        // getRecordMode is formatted into the countdown text as the remaining count. A value of 0
        // or less, or no bound service, closes the countdown instead.
        if (activity.service != null && activity.service.getRecordMode() > 0) {
          String s = String.format((String)activity.getText(R.string.compteEnrera), activity.service.getRecordMode());
          if (activity.countdownDialog != null) {
            activity.countdownDialog.setMessage(s);
          }
        } else {
          activity.dismissCountdown();
        }
        break;
      // Codes 10 and 101 both disconnect and show the disconnected state.
      case 10:
      case 101:
        activity.disconnect();
        activity.showDisconnected();
        break;
      case 49:
        activity.showTemperature((String)msg.obj);
        break;
      case 100:
        activity.showStatus(msg.arg1);
        break;
      default:
        break;
    }
  }
}
