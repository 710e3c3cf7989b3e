/*
 * Reacts to network state changes from the Bluetooth side: on state 2 it closes the wait dialog,
 * continues by walkie mode, then stops Bluetooth discovery.
 */
package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.netstate.StateListener;

final class TalkieStateListener implements StateListener {
   final BMWalkieTalkie talkie;

   TalkieStateListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onStateChanged(int newState) {
      switch(newState) {
      // Only state 2 is acted on; every other value is ignored.
      case 2:
         this.talkie.dismissWifiDialog();
         // Sender mode shows the device list for the user to choose from; any other mode starts a
         // Bluetooth session directly, so the service must be non-null.
         if(BMWalkieTalkie.walkieMode == ServeiWalkieTalkie.modeSender) {
            this.talkie.showBluetoothDevices();
         } else {
            this.talkie.service.startSession(ServeiWalkieTalkie.canalBluetooth);
         }

         // Runs in both modes after the branch.
         this.talkie.stopBluetoothDiscovery();
         break;
      default:
         break;
      }

   }
}
