/*
 * On dialog cancel, unchecks the play toggle and clears the banner, without sending anything to
 * the service.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class UncheckOnCancelListener implements DialogInterface.OnCancelListener {
   final BMWalkieTalkie talkie;

   UncheckOnCancelListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.talkie.playToggle.setChecked(false);
      this.talkie.showBanner("");
   }
}
