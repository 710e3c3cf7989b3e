/*
 * Opens an outgoing connection pair, control then data, to a Bluetooth device or a TCP host on a
 * background thread, and passes the pair to ConnectionManager2 on success. Bluetooth sockets are
 * created in the constructor and connected in run; TCP sockets are created and connected in run,
 * on the ports AcceptThread listens on. On failure, the sockets are closed and the owner is told
 * through onClose and state 0. cancel closes the sockets, so a blocked connect throws.
 */
package local.mgarcia.apps.conversa;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

class ConnectThread extends Thread {
	final ConnectionManager2 owner;

    private BluetoothSocket btDataSocket = null;
    private BluetoothSocket btControlSocket = null;
    private Socket wifiDataSocket = null, wifiControlSocket = null;
    private BluetoothDevice device;
    private String host;
    private SocketAddress dataAddress, controlAddress;


    public ConnectThread(ConnectionManager2 owner, BluetoothDevice device) {
    	super();
    	this.owner = owner;
        this.device = device;
        // Cancel discovery
        owner.bluetoothAdapter.cancelDiscovery();
        try {
        	// If creation fails, the socket stays null; the connect call in run then throws, and
        	// the catch there treats it as a failed connection.
        	this.btDataSocket = device.createRfcommSocketToServiceRecord(owner.DATA_UUID);
        } catch (IOException e) {}
        try {
        	this.btControlSocket = device.createRfcommSocketToServiceRecord(owner.CONTROL_UUID);
        } catch (IOException e) {}
    }

    public ConnectThread(ConnectionManager2 owner, String host) {
       super();
       this.owner = owner;
       this.host = host;
    }

    @Override
    public void run() {
    	setName(ConnectThread.class.getSimpleName());

        // Status 5 marks a connection attempt; setStatus ignores it once status has reached 6.
        owner.setStatus(5);
        try {
        	if (owner.channel == Channel.CANAL_BLUETOOTH) {
		        // Cancel discovery
        		owner.bluetoothAdapter.cancelDiscovery();
		        // Make a connection to the BluetoothSocket
	            btControlSocket.connect();
	            // Control is connected before data to match the order AcceptThread accepts in.
	            btDataSocket.connect();
        	} else {
    			new SslContextProvider(this.owner.context);
        		// connect
        		controlAddress = new InetSocketAddress(host, 9082);
    			this.wifiControlSocket = new Socket();
                // Uses the owner's connectTimeout, 5000 ms unless setConnectTimeout changed it
                // before this point.
                this.wifiControlSocket.connect(controlAddress, this.owner.connectTimeout);
                // Half-second pause between the control and data connects; an interrupt during the
                // pause is ignored.
                try {Thread.sleep(500);} catch (Exception e) {}
                dataAddress = new InetSocketAddress(host, 9081);
    			this.wifiDataSocket = new Socket();
                this.wifiDataSocket.connect(dataAddress, this.owner.connectTimeout);
        	}
        } catch (Exception e) {
            // Close the socket
        	closeSockets();
        	this.owner.onClose();
            // Changing the state to 0 makes setStateAndNotify call stop, which tears down
            // connections and the accept thread.
            owner.setState(0); return;
        }
        // Reset the connection thread because we're done with it
        synchronized (owner) {owner.connectThread = null;}
        // Hand the sockets over to the owner
        if (owner.channel == Channel.CANAL_BLUETOOTH) {
        	// connectThread was cleared just above, so the cancel check in onBluetoothConnected or
        	// onWifiConnected skips this thread and does not close the sockets being handed over.
        	owner.onBluetoothConnected(this.btDataSocket, btControlSocket, device);
        } else {
        	owner.onWifiConnected(this.wifiDataSocket, this.wifiControlSocket, host);
        }
    }

    public final synchronized void cancel() {
        closeSockets();
    	this.interrupt();
    }

    /**
     * Shares the thread object's lock with cancel, so a close from another thread cannot
     * interleave with one from run.
     */
    private synchronized void closeSockets() {
    	if (owner.channel == Channel.CANAL_BLUETOOTH) {
	        try {if (btDataSocket != null) {btDataSocket.close(); btDataSocket = null;}} catch (Exception e) {}
	        try {if (btControlSocket != null) {btControlSocket.close(); btControlSocket = null;}} catch (Exception e) {}
        } else {
	        try {if (this.wifiDataSocket != null) {this.wifiDataSocket.close(); this.wifiDataSocket = null;}} catch (Exception e) {}
	        try {if (wifiControlSocket != null) {wifiControlSocket.close(); wifiControlSocket = null;}} catch (Exception e) {}
        }
    }
}
