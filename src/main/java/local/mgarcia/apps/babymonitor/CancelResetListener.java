/*
 * Runs when a dialog is cancelled and acts only on the activity it was built with, through two
 * static helpers on BMWalkieTalkie.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

/**
 * Calls disconnectLink, then clearSearchDialog, in that order.
 */
final class CancelResetListener implements DialogInterface.OnCancelListener {
   final BMWalkieTalkie talkie;

   CancelResetListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      // The link is dropped before the search dialog is cleared.
      BMWalkieTalkie.disconnectLink(this.talkie);
      BMWalkieTalkie.clearSearchDialog(this.talkie);
   }
}
