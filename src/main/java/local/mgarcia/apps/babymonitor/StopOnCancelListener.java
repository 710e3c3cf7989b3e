/*
 * Dialog cancel handler that aborts a countdown. It stops recording if a service is bound, then
 * always dismisses the countdown and stops monitoring.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class StopOnCancelListener implements DialogInterface.OnCancelListener {
  final BMCangur activity;

  StopOnCancelListener(BMCangur activity) {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    if (activity.service != null) activity.service.stopRecording();
    activity.dismissCountdown();
    activity.stopMonitoring();
  }
}
