/*
 * Dialog cancel handler that stops playback on the service if one is bound; with no service bound,
 * cancelling does nothing.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class StopCancelListener implements DialogInterface.OnCancelListener {
  final BMCangur activity;

  StopCancelListener(BMCangur activity) {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    if (activity.service != null) activity.service.stopPlayback();
  }
}
