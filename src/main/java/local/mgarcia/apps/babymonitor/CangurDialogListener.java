/*
 * Dialog button handler that calls BMCangur.onConfirm for any button press, ignoring which button
 * it was.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class CangurDialogListener implements DialogInterface.OnClickListener {
   final BMCangur cangur;

   CangurDialogListener(BMCangur cangur) {
      super();
      this.cangur = cangur;
   }

   @Override
   public final void onClick(DialogInterface dialog, int whichButton) {
      this.cangur.onConfirm();
   }
}
