/*
 * On dialog cancel, undoes a connection attempt according to the service's state and channel,
 * stops whichever discovery applies, and always clears the connecting dialog last.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class CancelStateListener implements DialogInterface.OnCancelListener {
   final BMWalkieTalkie talkie;

   CancelStateListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      // Without a service, only the connect switch is turned off.
      if(this.talkie.service != null) {
         // With link state 3, disconnectLink is skipped.
         if(this.talkie.service.getLinkState() != 3) {
            BMWalkieTalkie.disconnectLink(this.talkie);
         }
      } else {
         this.talkie.connectSwitch.setOn(false);
      }

      // Bluetooth discovery is stopped only with a service whose channel type is canalBluetooth; a
      // null service or any other channel uses stopDiscovery.
      if(this.talkie.service != null && this.talkie.service.getChannelType() == ServeiWalkieTalkie.canalBluetooth) {
         this.talkie.stopBluetoothDiscovery();
      } else {
         this.talkie.stopDiscovery();
      }

      // Runs on every path, whatever the service state.
      BMWalkieTalkie.clearConnectingDialog(this.talkie);
   }
}
