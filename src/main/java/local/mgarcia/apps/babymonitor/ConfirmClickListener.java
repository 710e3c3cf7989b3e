/*
 * The button index is ignored, so attaching this handler to several buttons gives each of them the
 * same effect on the owning activity.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

/**
 * Click handler that only forwards to BMWalkieTalkie.activateWifi.
 */
final class ConfirmClickListener implements DialogInterface.OnClickListener {
   final BMWalkieTalkie talkie;

   ConfirmClickListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onClick(DialogInterface dialog, int whichButton) {
      BMWalkieTalkie.activateWifi(this.talkie);
   }
}
