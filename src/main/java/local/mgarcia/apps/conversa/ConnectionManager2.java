/*
 * Manages every peer connection of one node over a single Channel. It either listens through
 * AcceptThread (mode 1) or dials through ConnectThread (mode 2). Each socket pair is wrapped in a
 * ConnectionManager, stored in connections by its id and fed through one shared ChannelListener,
 * while callbacks go to the StreamListener given at construction. start sets state 1, dialling
 * sets 2, a new pair sets 4 unless the state is already 3, ChannelListener.onEntity sets 3, and 0
 * means stopped. On Wi-Fi a WifiLock is held and the system Wi-Fi sleep policy is overridden, with
 * the saved value restored in stop.
 */
package local.mgarcia.apps.conversa;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class ConnectionManager2 implements StreamListener {
	protected static final String
		TAG = ConnectionManager2.class.getSimpleName();
	/**
	 * ConnectThread and AcceptThread on both devices must use these same UUIDs, or RFCOMM lookups
	 * will not find the service.
	 */
	public static final UUID DATA_UUID = UUID.fromString("baf55b03-2c57-424b-82eb-ba356d98f538");
	public static final UUID CONTROL_UUID = UUID.fromString("baf55b04-2c57-424b-82eb-ba356d98f538");
	final BluetoothAdapter bluetoothAdapter;

	private AcceptThread acceptThread;
	/**
	 * Package-private so ConnectThread can clear it after a successful connect.
	 */
	ConnectThread connectThread;
	private String
		remoteName = "";
	protected double rate = 0.0;
	/**
	 * bufferSize is applied to each new ConnectionManager; maxConnections never exceeds the
	 * channel limit when set through setMaxConnections.
	 */
	protected int
		bufferSize = 65536,
		maxConnections;
	protected boolean allowMultiple = false;
	/**
	 * Raw map from an autoboxed Integer connection id to its ConnectionManager. It is also the
	 * lock for iteration here and in ChannelListener.
	 */
	protected HashMap connections = new HashMap();
	/**
	 * Kept apart from connections.size(): addConnection increments it, removeClosedConnections
	 * decrements it and closeConnections resets it.
	 */
	protected int connectionCount = 0;
	/**
	 * mode is 1 on the listening side and 2 on the dialling side; it decides whether onClose
	 * restarts listening and whether addConnection manages the accept thread.
	 */
	private int
		retryCount = 3,
		status,
		mode,
		readTimeout = 5000;
	int connectTimeout = 5000;
	/**
	 * wifiSleepPolicy holds the policy read before the first override. sleepPolicySaved turns true
	 * after the first successful write, which stops later acquires from overwriting the saved
	 * value.
	 */
	protected int wifiSleepPolicy;
	protected WifiManager.WifiLock wifiLock = null;
	protected boolean sleepPolicySaved = false;
	/**
	 * Command ids that ChannelListener delivers locally without relaying them to other peers.
	 */
	protected ArrayList allowedIds = new ArrayList();
	Channel channel = Channel.CANAL_BLUETOOTH;

    protected Context context;
    protected int state = 0;
    protected final StreamListener callback;
    protected int previousState = 0;
    protected Device localDevice;

    /**
     * One listener instance is shared by all ConnectionManagers, which tell themselves apart by
     * connection id.
     */
    ServiceListener listener = new ChannelListener(this);

	public ConnectionManager2(Context ctx, Device localDevice, StreamListener sl, Channel channel) {
		super();
		this.callback = sl;
		this.localDevice = localDevice;
		this.context = ctx;
		this.channel = channel;
		// Starts at the channel limit, e.g. 1 for Bluetooth and 3 for Wi-Fi.
		this.maxConnections = channel.maxConnections;
		connectionCount = 0;
		this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	// ----------------------- status related beginning ------------------------//
    synchronized void setState(int targetState) {
    	this.setStateAndNotify(targetState, "");
    }

    private synchronized void setStateAndNotify(int targetState, String description) {
    	// Notify the listener of the new state
    	if (state != targetState && connections != null && connectionCount <= 1) {
    		previousState = state;
    		state = targetState;
    		if (state == 0){
    			// stop ends with setState(0), which does nothing here because the state is already
    			// 0, so there is no recursion.
    			this.stop();
    		}
    		if (description != null) {
    			this.onMessage(state, description);
    		} else {
    			this.onMessage(state, "");
    		}
    	}
    }

    /**
     * Return the current connection state.
     */
    public final synchronized int getState() {
        return state;
    }


    public final synchronized int getPreviousState() {
        return previousState;
    }

    public final synchronized int getConnectionCount() {
    	return connectionCount;
    }

	public final synchronized void setMaxConnections(final int max) {
		int n = max;
		// Clamps to the channel limit: setMaxConnections(5) on Wi-Fi gives 3.
		if (this.channel.maxConnections < n) {
			n = this.channel.maxConnections;
		}
		maxConnections = n;
		// startAccepting replaces any running accept thread, so this reopens the server sockets.
		if (state == 3 && connectionCount < maxConnections) {
			this.startAccepting();
		}
	}

	public final synchronized int getMaxConnections() {
		return maxConnections;
	}

	public final synchronized void setReadTimeout (final int time) {
    	readTimeout = time;
    	if (connections != null) {
	    	final Iterator i = connections.values().iterator();
	    	while (i.hasNext()) {
	    		final ConnectionManager cm = (ConnectionManager)i.next();
	    		final int id = cm.getConnectionId();
	    		cm.setStallTimeout(time);
	    		// Re-putting the same value under an existing key is not a structural change to a
	    		// HashMap, so the iteration continues.
	    		connections.put(id, cm);
	    	}
    	}
    }
	public final synchronized void setRetryCount(final int count) {
    	retryCount = count;
    	if (connections != null) {
	    	final Iterator i = connections.values().iterator();
	    	while (i.hasNext()) {
	    		final ConnectionManager cm = (ConnectionManager)i.next();
	    		final int id = cm.getConnectionId();
	    		// Applies to existing managers only; new ones get retryCount in addConnection.
	    		cm.setRetries(count);
	    		connections.put(id, cm);
	    	}
    	}
    }

	public final int getChannelId() {
		return channel.id;
	}
	// ----------------------- status related ending ------------------------//

	// ----------------------- status related beginning ------------------------//
    synchronized void setStatus(int result) {
    	// Status 6 is sticky: once set, later calls do not change it.
    	if (status != 6) {
    		status = result;
    	}
    }

    public final int getStatus() {
    	return status;
    }
	// ----------------------- status related ending ------------------------//

    // ----------------------- messaging related beginning ------------------------//

    /**
     * Sends a packet to all peers.
     * @param buffer Buffer to send
     * @param size Buffer size
     */
    protected final void sendData(byte[] buffer, int size) {
    	// Raw buffers go only to connected peers in phase 2, and unlike sendMessage this does not
    	// require state 3.
    	if (connections != null) {
    		synchronized (connections) { // peers are added and removed under this lock
		    	final Iterator i = connections.entrySet().iterator();
		    	while (i.hasNext()) {
		    		final Map.Entry entry = (Map.Entry)i.next();
		    		final ConnectionManager cm = (ConnectionManager)entry.getValue();
		    		if (cm.isConnected() && cm.getPhase() == 2) {
		    			cm.writeRaw(buffer, size);
		    		}
		    	}
    		}
    	}
    }

    public final void sendMessage(int type, int prio, String message) {
		// Messages are sent only in state 3, to every connected peer regardless of phase.
		if (state == 3) {
	    	if (connections != null) {
	    		synchronized (connections) {
			    	final Iterator i = connections.entrySet().iterator();
			    	while (i.hasNext()) {
			    		final Map.Entry entry = (Map.Entry)i.next();
			    		final ConnectionManager cm = (ConnectionManager)entry.getValue();
			    		if (cm.isConnected()) {
					    	cm.sendPacket(type, prio, message);
			    		}
			    	}
	    		}
	    	}
		}
	}

    public final void sendMessageTo(final int id, final String message) {
        if (state == 3) {
        	if (connections != null) {
	    		// The int id is autoboxed to Integer to match the map keys; an unknown id is
	    		// silently ignored.
	    		ConnectionManager cm = (ConnectionManager)connections.get(id);
	    		if (cm != null && cm.isConnected()) {
		    		// Direct messages always use type 15 and priority 0.
		    		cm.sendPacket(15, 0, message);
	    		}
        	}
        }

    }

	// ----------------------- messaging related ending ------------------------//


	// ----------------------- connection handling beginning ------------------------//

    public final synchronized void start() {
        mode = 1; // listening side
        // Status and state are set before existing connections are closed, while the peer count is
        // still unchanged.
        setStatus(1);
        setState(1);

        // sort out the subsystems
        if (connectThread != null) {connectThread.cancel(); connectThread = null;}
        closeConnections();

        if (channel == Channel.CANAL_WIFI) {
        	this.acquireWifiLock();
        }

        // start listening
        this.startAccepting();
    }

    /**
     * stopAccepting always clears acceptThread first, so every call starts a fresh thread with new
     * server sockets.
     */
    private void startAccepting() {
    	// start listening
        this.stopAccepting();
        if (acceptThread == null) {
        	acceptThread = new AcceptThread(this);
        	acceptThread.start();
        }
    }

    private void stopAccepting() {
        if (acceptThread != null) {
    		acceptThread.cancel();
    		acceptThread = null;
    	}
    }


    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     */
    public final synchronized void connectToDevice(BluetoothDevice device) {
        mode = 2; // connecting side
        if (connectThread != null) {this.connectThread.cancel(); this.connectThread = null;}
        closeConnections();
        connectThread = new ConnectThread(this, device);
        connectThread.start();
        remoteName = device.getName();
        // The state-2 notification carries the device name and is sent after the thread has
        // started.
        setStateAndNotify(2, remoteName);
    }
    public final synchronized void connectToHost(String host) {
        mode = 2; // connecting side
        if (connectThread != null) {this.connectThread.cancel(); this.connectThread = null;}
        closeConnections();
        connectThread = new ConnectThread(this, host);
        connectThread.start();
        remoteName = host;
        setStateAndNotify(2, remoteName);
    }

    /**
     * Only read by a ConnectThread when it connects, so it affects attempts that connect after
     * this call.
     */
    public final void setConnectTimeout(int milliseconds) {
    	connectTimeout = milliseconds;
    }

    public final void addAllowedId(int id) {
    	this.allowedIds.add(id);
    }

    synchronized void onBluetoothConnected(final BluetoothSocket dataSocket, final BluetoothSocket controlSocket, final BluetoothDevice btDevice) {
    	// On the accept path, this cancels any outgoing attempt still running so only one route
    	// wins.
    	if (connectThread != null) {connectThread.cancel(); connectThread = null;}
        if (state != 3) {
            this.setStateAndNotify(4, btDevice.getName());
        }
        // Receive the sockets and create the connection managers
    	ConnectionManager connectionManager = new ConnectionManager(localDevice, mode, listener, this.channel);
    	connectionManager.setBufferSize(this.bufferSize);
        // The manager is added before connect, so the connection count and the accept-thread
        // decision already include this peer.
        addConnection(connectionManager);
        connectionManager.connect(dataSocket, controlSocket);
        onSignal(connectionManager.getConnectionId(), this.connectionCount);
    }

    synchronized void onWifiConnected(final Socket dataSocket, final Socket controlSocket, String peer) {
    	if (connectThread != null) {connectThread.cancel(); connectThread = null;}
        if (state != 3) {
            this.setStateAndNotify(4, peer);
        }
        // acquireWifiLock releases and recreates the lock, so calling it again here holds just one
        // lock.
        if (channel == Channel.CANAL_WIFI) this.acquireWifiLock();
        // Receive the sockets and create the connection managers
    	ConnectionManager connectionManager = new ConnectionManager(localDevice, mode, listener, this.channel);
    	connectionManager.setBufferSize(this.bufferSize);
        addConnection(connectionManager);
        connectionManager.connect(dataSocket, controlSocket);
        onSignal(connectionManager.getConnectionId(), this.connectionCount);
    }

	public synchronized void stop() {
    	// Order matters: connections close first, so the count is 0 when setState(0) runs at the
    	// end and the change goes through unless the state is already 0.
    	closeConnections();
    	try {
    		this.stopAccepting();
    	} catch (Exception e) {}
        try {
	    	if (connectThread != null) {
	            connectThread.cancel();
	            connectThread = null;
	        }
        } catch (Exception e) {}

        try { 
            // release the wifi lock
            if (channel == Channel.CANAL_WIFI) {
                try {
                    if (wifiLock != null && wifiLock.isHeld()) {
                    	wifiLock.release();
        				wifiLock = null;
                    }
                } catch (Exception e) {}
                // Puts back the policy saved by acquireWifiLock.
                this.setWifiSleepPolicy(this.wifiSleepPolicy);
            }
        } catch (Exception e) {}

        setState(0);
    }

    private synchronized void closeConnections() {
    	if (connections != null) {
    		synchronized (connections) {
		    	final Iterator iterator = connections.values().iterator();
		    	while (iterator.hasNext()) {
		    		((ConnectionManager)iterator.next()).disconnect();
		    	}
		    	// The map is cleared inside its own lock so concurrent iterators never see
		    	// disconnected managers.
		    	connections.clear();
    		}
	    	this.connectionCount = 0;
    	}
    }

    private void acquireWifiLock() {
        try {
	    	// The old lock is released before a new one is created, so this object holds at most
	    	// one.
	    	if (this.wifiLock != null) {if (wifiLock.isHeld()) {wifiLock.release(); wifiLock = null;}}
	    	WifiManager wfm = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
	    	this.wifiLock = wfm.createWifiLock(WifiManager.WIFI_MODE_FULL, ConnectionManager2.class.getPackage().getName());
	        if (!wifiLock.isHeld()) {
	            this.wifiLock.acquire();
	        }
        } catch (Exception e) {}

        try {
        	// The original policy is read only before the first successful write, so a repeat call
        	// does not overwrite it with the never-sleep value.
        	if (!this.sleepPolicySaved) {
        		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        			this.wifiSleepPolicy = Settings.System. getInt(this.context.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY);
        		else
        			this.wifiSleepPolicy = Settings.Global. getInt(this.context.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY);
        	}
        } catch (Exception e) {}
        // Keeps Wi-Fi awake while connected. If the write fails, sleepPolicySaved stays false and
        // the next call reads the policy again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        	this.setWifiSleepPolicy(Settings.System.WIFI_SLEEP_POLICY_NEVER);
        else
        	this.setWifiSleepPolicy(Settings.Global.WIFI_SLEEP_POLICY_NEVER);
    }

    private void setWifiSleepPolicy(int policy) {
        try {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
    			Settings.System.putInt(this.context.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, policy);
            else
    			Settings.Global.putInt(this.context.getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY, policy);
    		this.sleepPolicySaved = true;
        } catch (Exception e) {}
	}

    // ----------------------- connection handling ending ------------------------//

    //------------------------ peer handling beginning ----------------------------//
    public final void acceptConnection(int id) {
		// The id must be in the map; this is reached from ChannelListener.handleEntity for a
		// manager added in addConnection.
		final ConnectionManager cm = (ConnectionManager)connections.get(id);
		cm.notifyReady();
	}
    //------------------------ peer handling ending ----------------------------//

    // -------------------------- callbacks beginning ---------------------------//

	@Override
	public final void onSignal(final int id, final int count) {
		if (this.callback != null) this.callback.onSignal(id, count);
	}

	@Override
	public final void onProgress(final int id, final int count) {
		if (this.callback != null ) this.callback.onProgress(id, count);
	}

	@Override
	public void onEvent(int type, int prio, String message, int connId) {
		if (this.callback != null) this.callback.onEvent(type, prio, message, connId);
	}

	@Override
	public void onAudio(final byte[] buffer, final int size, final int id) {
		if (this.callback != null ) this.callback.onAudio(buffer, size, id);
	}

	@Override
	public void onStall() {
		if (this.callback != null ) this.callback.onStall();
	}

	@Override
	public void onMessage(final int state, final String address) {
		// Forwarded only with at most one peer, matching the single-peer rule in
		// setStateAndNotify.
		if (this.callback != null && connections != null && connections.size() <= 1) this.callback.onMessage(state, address);
	}

	@Override
	public final void onClose() {
		remoteName = "";
		// Pruning first means a listening side left with no peers goes through start again and
		// reopens its servers; the dialling side does not restart.
		removeClosedConnections();
        if (mode == 1 && connectionCount == 0) {
        	this.start();
        }
		if (this.callback != null ) this.callback.onClose();
	}

	@Override
	public final void onStop() {
		if (this.callback != null ) this.callback.onStop();
	}

    //-------------------------- callbacks ending ---------------------------//

    //-------------------------- connection control beginning ---------------------------//
    public final synchronized void reconnect() {
    	remoteName = "";
    	// Nothing happens in state 0. With no peers left, this stops everything and reports
    	// onStop; with spare capacity, it restarts accepting if the thread is gone or cancelled.
    	if (state != 0) {
    		int n = this.removeClosedConnections();
    		if (n == 0){
    			setState(0);
	    		onStop();
    		} else if (connectionCount < maxConnections) {
    			if (acceptThread == null || (acceptThread != null && !acceptThread.isRunning())) {
        			// start accepting if not started already
	    			this.startAccepting();
    			}
    		}
    	}
    }

    private synchronized void addConnection(ConnectionManager cm) {
    	// On the listening side the count decides accepting. With Bluetooth's max of 1, the first
    	// peer makes the count 1, and since 1 is not less than 1 accepting stops. With Wi-Fi's max
    	// of 3, accepting continues after the first and second peers and stops at the third.
    	this.connectionCount ++;
    	cm.setRetries(this.retryCount);
		cm.setStallTimeout(this.readTimeout);
    	synchronized (connections) {connections.put(cm.getConnectionId(), cm);}
    	if (mode == 1) {
    		if (connectionCount < maxConnections) {
    			// start accepting if not started already
        		if (acceptThread == null || (acceptThread != null && !acceptThread.isRunning())) {
        			// start accepting if not started already
	    			this.startAccepting();
        		}
    		} else {
    			this.stopAccepting();
    		}
    	}
    }

    private synchronized int removeClosedConnections() {
    	// Ids are collected in a first pass and removed in a second, so the map is never modified
    	// while it is being iterated.
    	final int ids[] = new int[connections.size()]; // those will be removed
    	synchronized (connections) {
			if (connections != null) {

		    	int i_removed = 0;

		    	// get connections not connected
		    	final Iterator iterator = connections.values().iterator();
		    	while (iterator.hasNext()) {
		    		final ConnectionManager c = (ConnectionManager)iterator.next();
		    		if (!c.isConnected()) {
		    			// take note of it
		    			ids[i_removed] = c.getConnectionId();
		    			i_removed ++;
		    		}
		    	}
		    	// Computed before any removal, so onProgress is reported only when some peer
		    	// survives. With 3 peers and 1 closed it reports onProgress(id, 2); with 1 peer
		    	// closed it reports nothing, and the status is copied from that manager's state.
		    	final boolean stillMoreConnections = ((connectionCount - i_removed) > 0);
		    	for (int i = 0; i < i_removed; i++) {
		    		ConnectionManager c = (ConnectionManager)connections.get(ids[i]);
		    		// remove it from sessions
		    		connectionCount --;
		    		if (connectionCount == 0) {
		    			setStatus(c.getState());
		    		}
		    		// remove it from connections
			    	connections.remove(ids[i]);
			    	if (stillMoreConnections) this.onProgress(c.getConnectionId(), this.connectionCount);
		    	}
			}
    	}

    	// Returns the remaining count; reconnect treats 0 as the signal to stop.
    	return connectionCount;
    }
  //-------------------------- connection control ending ---------------------------//
}
