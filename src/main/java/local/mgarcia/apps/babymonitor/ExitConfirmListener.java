/*
 * Dialog button handler that leaves the BMCangur activity: it disconnects, releases the service,
 * and only then finishes the activity.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class ExitConfirmListener implements DialogInterface.OnClickListener {
  
  final BMCangur activity;
  
  ExitConfirmListener(BMCangur activity) {
    this.activity = activity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    activity.disconnect();
    activity.releaseService();
    activity.finish();
  }
}
