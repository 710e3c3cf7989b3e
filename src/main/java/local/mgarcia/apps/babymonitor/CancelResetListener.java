package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

/**
 * Calls access$3000, then access$1100, in that order.
 */
final class CancelResetListener implements DialogInterface.OnCancelListener {
   final BMWalkieTalkie talkie;

   CancelResetListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      BMWalkieTalkie.access$3000(this.talkie);
      BMWalkieTalkie.access$1100(this.talkie);
   }
}
