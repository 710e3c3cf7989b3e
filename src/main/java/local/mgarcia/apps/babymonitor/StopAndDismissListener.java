/*
 * Button handler with the same effect as StopAndDismissOnCancelListener; Bluetooth discovery stops
 * while the activity still holds its link.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

/**
 * Stops Bluetooth discovery before calling disconnectLink.
 */
final class StopAndDismissListener implements DialogInterface.OnClickListener {
   final BMWalkieTalkie talkie;

   StopAndDismissListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onClick(DialogInterface dialog, int whichButton) {
      this.talkie.stopBluetoothDiscovery();
      BMWalkieTalkie.disconnectLink(this.talkie);
   }
}
