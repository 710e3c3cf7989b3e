package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

/**
 * Cancel handler that also cancels the bluetoothManager, which the click handler does not.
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
      this.talkie.bluetoothManager.cancel();
      BMWalkieTalkie.access$3000(this.talkie);
   }
}
