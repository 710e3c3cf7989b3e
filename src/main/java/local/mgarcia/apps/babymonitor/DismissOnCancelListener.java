/*
 * On dialog cancel, calls the static BMWalkieTalkie.disconnectLink for the owning activity and
 * does nothing else.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
   final BMWalkieTalkie talkie;

   DismissOnCancelListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      BMWalkieTalkie.disconnectLink(this.talkie);
   }
}
