/*
 * Cancelling the dialog only switches the connect switch off, with no call to the service and no
 * link teardown.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class DisableOnCancelListener implements DialogInterface.OnCancelListener {
   final BMWalkieTalkie talkie;

   DisableOnCancelListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.talkie.connectSwitch.setOn(false);
   }
}
