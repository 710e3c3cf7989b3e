/*
 * When a row of the device list dialog is picked, asks the service to connect over Bluetooth to
 * that row's device.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class ListSelectListener implements DialogInterface.OnClickListener {
   final BMWalkieTalkie talkie;

   ListSelectListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Column 0 of row which is passed as is, and column 1 is turned into a device through
      // bluetoothMonitor.getRemoteDevice; service must be non-null.
      this.talkie.service.connectBluetooth(this.talkie.deviceList[which][0],
            this.talkie.bluetoothMonitor.getRemoteDevice(this.talkie.deviceList[which][1]));
   }
}
