/*
 * Cancel handler that drops the link through disconnectLink and then stops discovery, the same
 * steps DismissAndResetListener runs on a button press.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class DismissAndResetOnCancelListener implements DialogInterface.OnCancelListener {
   final BMWalkieTalkie talkie;

   DismissAndResetOnCancelListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      BMWalkieTalkie.disconnectLink(this.talkie);
      this.talkie.stopDiscovery();
   }
}
