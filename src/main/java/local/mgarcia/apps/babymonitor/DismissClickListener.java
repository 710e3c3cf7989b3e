/*
 * Dialog button handler that holds the BMCangur activity but does nothing on click, leaving only
 * the dialog's default button behaviour.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
  final BMCangur activity;

  DismissClickListener(BMCangur activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {

  }
}
