package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

/**
 * Click handler that only forwards to BMWalkieTalkie.access$3700.
 */
final class ConfirmClickListener implements DialogInterface.OnClickListener {
   final BMWalkieTalkie talkie;

   ConfirmClickListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onClick(DialogInterface dialog, int whichButton) {
      BMWalkieTalkie.access$3700(this.talkie);
   }
}
