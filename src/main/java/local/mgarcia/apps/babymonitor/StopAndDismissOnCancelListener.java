/*
 * Has the same body as the button handler StopAndDismissListener, so cancelling this dialog leaves
 * the activity as that button press would.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

/**
 * Cancel handler: stops the Bluetooth monitor, then disconnects.
 */
final class StopAndDismissOnCancelListener implements DialogInterface.OnCancelListener {
   final BMWalkieTalkie talkie;

   StopAndDismissOnCancelListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.talkie.stopBluetoothDiscovery();
      BMWalkieTalkie.disconnectLink(this.talkie);
   }
}
