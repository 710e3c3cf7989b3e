/*
 * Accepts incoming peers on two server sockets, one for control and one for data, using Bluetooth
 * RFCOMM or plain TCP depending on owner.channel, and hands each accepted pair to the owning
 * ConnectionManager2. run opens the servers once and then loops, accepting the control socket
 * first and the data socket second. While the owner's state is 1, 2 or 3, the pair goes to
 * onBluetoothConnected or onWifiConnected; in state 0 the pair is closed. cancel clears running
 * and closes the servers from another thread, so a blocked accept throws and the loop ends.
 */
package local.mgarcia.apps.conversa;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;

import javax.net.ssl.SSLContext;

class AcceptThread extends Thread {
	final ConnectionManager2 owner;
	/**
	 * Checked only between loop iterations, so cancel also has to close the servers to break out
	 * of a blocking accept.
	 */
	private boolean running =true;
	private SSLContext sslContext = null;

    public AcceptThread(ConnectionManager2 owner) {
    	super();
    	this.owner = owner;
    }

    /**
     * Only the pair matching owner.channel is ever opened; closeServers nulls each one after
     * closing it, so calling it twice is harmless.
     */
    private BluetoothServerSocket dataServer, controlServer;
    private ServerSocket wifiDataServer, wifiControlServer;
    /**
     * Sockets of the pair currently being accepted. They are set back to null once handed to the
     * owner, so closeSockets never closes sockets the owner is now using.
     */
    private BluetoothSocket btDataSocket = null;
    private BluetoothSocket btControlSocket = null;
    private Socket wifiDataSocket = null, wifiControlSocket = null;

    @Override
    public void run() {
    	this.setName(AcceptThread.class.getSimpleName());
        // Create a new listening server socket
        if (owner.channel == Channel.CANAL_BLUETOOTH) {
	    	this.owner.bluetoothAdapter.cancelDiscovery();
	        try {
	            // Exceptions are swallowed: a failed listen leaves the server null, and the later
	            // accept throws inside the loop's try, which closes any half-accepted pair and
	            // ends the thread.
	            dataServer = this.owner.bluetoothAdapter.listenUsingRfcommWithServiceRecord("ConversaDades", ConnectionManager2.DATA_UUID);
	        } catch (Exception e) {}
	        try {
	        	controlServer = this.owner.bluetoothAdapter.listenUsingRfcommWithServiceRecord("ConversaControl", ConnectionManager2.CONTROL_UUID);
	        } catch (Exception e) {}
        } else {
        	SslContextProvider cp = new SslContextProvider(owner.context);
        	cp.loadKeyStore("KEYSTORE_PASSWORD");
        	sslContext = cp.createSslContext();
	        try {
        		// The data port 9081 and control port 9082 must match the ports ConnectThread
        		// dials.
        		wifiDataServer = new ServerSocket(9081);
        	} catch (Exception e) {}
	        try {
        		wifiControlServer = new ServerSocket(9082);
        	} catch (Exception e) {}
        }

		while (running) {
            // Listen on both sockets
            try {
            	if (owner.channel == Channel.CANAL_BLUETOOTH) {
            		// discovery should not be running
	            	this.owner.bluetoothAdapter.cancelDiscovery();
	                // Control is accepted before data, the same order ConnectThread connects in,
	                // so both ends pair the sockets the same way. If the data accept fails after
	                // control succeeded, the catch below closes the lone control socket.
	                btControlSocket = controlServer.accept();
	                btDataSocket = dataServer.accept();
            	} else {
	                wifiControlSocket = wifiControlServer.accept();
	                wifiDataSocket = wifiDataServer.accept();
            	}
            } catch (Exception e) {
            	// a socket of the pair may already be accepted
            	this.closeSockets(); break;
            }
            // True only when neither transport has a complete pair.
            if ((btDataSocket == null || btControlSocket == null) && (wifiDataSocket == null || wifiControlSocket == null)) {
            	// should not happen but to prevent null pointers
            	this.closeSockets(); continue;
            }
            // Holding the owner's lock keeps its state and connection map fixed while the pair is
            // handed over; the owner's synchronized callbacks re-enter this lock.
            synchronized(owner) {
            	switch (owner.state) {
            	case 1:
            	case 2:
            	case 3:
		                // Hand the sockets over to the owner
            		if (owner.channel == Channel.CANAL_BLUETOOTH) {
    	                owner.onBluetoothConnected(btDataSocket, btControlSocket, btDataSocket.getRemoteDevice());
	                	btDataSocket = null; btControlSocket = null;
            		} else {
            			// reject a peer whose address is already connected, unless multiple connections are allowed
            			String hostname = wifiDataSocket.getInetAddress().getHostAddress();
    					Iterator iterator;
    					boolean foundAddress = false;
    					if (!owner.allowMultiple && owner.connections != null) {
                			iterator = owner.connections.values().iterator();
	                		while (iterator.hasNext()) {
	                			final ConnectionManager cm = (ConnectionManager)iterator.next();
	                			if (!foundAddress) {
		            				if (cm.isConnected()) {
		            					foundAddress = cm.getRemoteAddress().compareToIgnoreCase(hostname) == 0;
		            				}
	                			}
	                		}
            			}
                		if (foundAddress) {
                			closeSockets();
                		} else {
                			try {
                				// A timeout of 0 disables the read timeout, so reads on the
                				// handed-over sockets block without limit.
                				wifiDataSocket.setSoTimeout(0);
                				wifiControlSocket.setSoTimeout(0);
                			} catch (Exception e) {}
                			// connection is good so start managing the connection
    	                    owner.onWifiConnected(wifiDataSocket, wifiControlSocket, "");
                			wifiDataSocket = null; wifiControlSocket = null;
                		}
            		}
	                    break;
            	case 0:
	                // Not ready. Close the new sockets.
            		closeSockets();
	                break;
            	}
            }

		}
		// Reached after the loop breaks on an accept failure, or after cancel; closing again is a
		// no-op because closed servers are nulled.
		closeServers();

    }

    /**
     * Shares the thread object's lock with closeServers, so a close from here cannot interleave
     * with one from run.
     */
    public final synchronized void cancel() {
        running = false;
        closeServers();
        this.interrupt();
    }

    private synchronized void closeServers() {
        try {if (dataServer != null) {dataServer.close(); dataServer = null;}} catch (Exception e) {}
        try {if (controlServer != null) {controlServer.close(); controlServer = null;}} catch (Exception e) {}
        try {if (wifiDataServer != null) {wifiDataServer.close(); wifiDataServer = null;}} catch (Exception e) {}
        try {if (wifiControlServer != null) {wifiControlServer.close(); wifiControlServer = null;}} catch (Exception e) {}
    }

    /**
     * The owner reads this to decide whether a new accept thread has to be started.
     */
    public final boolean isRunning() {
    	return running;
    }

    /**
     * Closes only the pair for the current channel, nulling each socket so a later call skips it.
     */
    private void closeSockets() {
    	if (owner.channel == Channel.CANAL_BLUETOOTH) {
	        try {if (btDataSocket != null) {btDataSocket.close(); btDataSocket = null;}} catch (Exception e) {}
	        try {if (btControlSocket != null) {btControlSocket.close(); btControlSocket = null;}} catch (Exception e) {}
        } else {
	        try {if (wifiDataSocket != null) {wifiDataSocket.close(); wifiDataSocket = null;}} catch (Exception e) {}
	        try {if (wifiControlSocket != null) {wifiControlSocket.close(); wifiControlSocket = null;}} catch (Exception e) {}
        }
    }

}
