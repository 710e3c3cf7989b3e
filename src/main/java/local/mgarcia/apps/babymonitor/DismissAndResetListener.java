/*
 * Button handler with the same body as DismissAndResetOnCancelListener, so pressing this button
 * and cancelling that dialog affect the activity the same way.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

/**
 * Calls disconnectLink first, then stops discovery.
 */
final class DismissAndResetListener implements DialogInterface.OnClickListener {
   final BMWalkieTalkie talkie;

   DismissAndResetListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onClick(DialogInterface dialog, int whichButton) {
      BMWalkieTalkie.disconnectLink(this.talkie);
      this.talkie.stopDiscovery();
   }
}
