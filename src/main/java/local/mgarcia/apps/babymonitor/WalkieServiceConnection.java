/*
 * On bind, stores the service, routes its UI messages to uiHandler and builds Wi-Fi and Bluetooth
 * monitors from the service's managers. It also reads the channel type. A service at link state 0
 * gets a fresh setup: motion follows demoMode, demo time is set and configureService runs. Any
 * other state only has preferences applied. Views and controls refresh last, and disconnect clears
 * only the reference.
 */
package local.mgarcia.apps.babymonitor;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import local.mgarcia.apps.netstate.BluetoothMonitor;
import local.mgarcia.apps.netstate.WifiMonitor;

final class WalkieServiceConnection implements ServiceConnection
{
    final BMWalkieTalkie walkie;

    WalkieServiceConnection(final BMWalkieTalkie bmWalkieTalkie) {
        super();
        this.walkie = bmWalkieTalkie;
    }

    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        this.walkie.service = ((ServiceBinder2)service).getService();
        this.walkie.service.setUiHandler(this.walkie.uiHandler);
        // The monitors need the service's WifiManager and BluetoothAdapter, so they exist only
        // after a bind, and each new bind replaces them.
        this.walkie.wifiMonitor = new WifiMonitor(this.walkie.getApplicationContext(), this.walkie.wifiMonitorListener, this.walkie.service.getWifiManager());
        this.walkie.bluetoothMonitor = new BluetoothMonitor(this.walkie.getApplicationContext(), this.walkie.bluetoothMonitorListener, this.walkie.service.getBluetoothAdapter());
        this.walkie.connectionType = this.walkie.service.getChannelType();

        this.walkie.service.setNotifyEnabled(true);
        // A nonzero link state skips the demo and configure steps, so rebinding leaves those
        // settings on the service as they are.
        if(this.walkie.service.getLinkState() == 0)
        {
            this.walkie.service.setMotionEnabled(this.walkie.demoMode);
            BMWalkieTalkie.updateDemoTime(this.walkie, 900131);

            BMWalkieTalkie.configureService(this.walkie);
        }
        else
        {
            this.walkie.applyPreferencesToService();
        }

        this.walkie.updateViewState();
        this.walkie.refreshControls();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
        this.walkie.service = null;
    }
}
