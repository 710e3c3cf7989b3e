/*
 * Button handler that resets the session on the service, when there is one, and then returns the
 * user to the connect dialog.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class ResetSessionListener implements DialogInterface.OnClickListener {
   final BMWalkieTalkie talkie;

   ResetSessionListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onClick(DialogInterface dialog, int whichButton) {
      if(this.talkie.service != null) {
         this.talkie.service.resetSession();
      }

      // Runs even when no service exists: connecting dialogs are closed before the connect dialog
      // is shown again.
      this.talkie.dismissConnectingDialogs();
      this.talkie.showConnectDialog();
   }
}
