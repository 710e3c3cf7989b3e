/*
 * Dialog button handler that puts up a progress dialog on the activity and then asks the Bluetooth
 * monitor to enable the adapter.
 */
package local.mgarcia.apps.babymonitor;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import local.mgarcia.apps.babymonitor.demo.R;

final class BluetoothActivateListener implements DialogInterface.OnClickListener {
   final BMWalkieTalkie talkie;

   BluetoothActivateListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onClick(DialogInterface dialog, int whichButton) {
      // Stored in the shared wifiWaitDialog field, which WifiStateListener tests for null; it is
      // indeterminate and not cancelable, and it is shown before enable() is called.
      this.talkie.wifiWaitDialog = ProgressDialog.show(this.talkie, "", this.talkie.getText(R.string.activantBluetooth), true, false);
      this.talkie.bluetoothMonitor.enable();
   }
}
