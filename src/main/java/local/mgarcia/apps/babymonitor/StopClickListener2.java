/*
 * Dialog button handler that stops service playback, the click counterpart of StopCancelListener;
 * nothing happens while no service is bound.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class StopClickListener2 implements DialogInterface.OnClickListener {
  final BMCangur activity;

  StopClickListener2(BMCangur activity) {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int id) {
    if (activity.service != null) activity.service.stopPlayback();
  }
}
