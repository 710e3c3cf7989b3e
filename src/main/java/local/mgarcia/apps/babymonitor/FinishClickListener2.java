/*
 * Dialog button handler that finishes the BMCangur activity at once, without the disconnect or
 * service release that ExitConfirmListener does first.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class FinishClickListener2 implements DialogInterface.OnClickListener {
  final BMCangur activity;

  FinishClickListener2(BMCangur activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    activity.finish();
  }
}
