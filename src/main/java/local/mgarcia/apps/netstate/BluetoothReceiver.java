/*
 * Turns Bluetooth adapter state broadcasts into the monitor's state codes, passing 0 when the
 * adapter is off and 2 when it is on.
 */
package local.mgarcia.apps.netstate;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receptor dels canvis d'estat de l'adaptador Bluetooth: 0 apagat, 2 encès i a punt per connectar.
 * 
 */
final class BluetoothReceiver extends BroadcastReceiver {
  final BluetoothMonitor monitor;

  BluetoothReceiver(BluetoothMonitor monitor) {
    this.monitor = monitor;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    // A missing extra reads as ERROR, which matches no case; the turning-on and turning-off states
    // fall through too, so the monitor hears nothing.
    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
    case BluetoothAdapter.STATE_OFF:
      this.monitor.onStateChanged(0);
      break;
    case BluetoothAdapter.STATE_ON:
      this.monitor.onStateChanged(2);
      break;
    }
  }
}
