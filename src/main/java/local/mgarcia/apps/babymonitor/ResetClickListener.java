/*
 * Dialog button handler that calls the BMCangur activity's retry method, whichever button it is
 * attached to.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class ResetClickListener implements DialogInterface.OnClickListener {
  
  final BMCangur activity;
  
  ResetClickListener(BMCangur activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    activity.retry();
  }
}
