/*
 * Dialog result callback that ignores the result code, resets the activity state and then starts
 * monitoring again.
 */
package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.dialogs.DialogCallback;

final class ReconnectListener implements DialogCallback {
  final BMCangur activity;

  ReconnectListener(BMCangur activity) {
    this.activity = activity;
  }

  @Override
  public final void onResult(int code) {
    activity.resetState();
    activity.startMonitoring();
  }
}
