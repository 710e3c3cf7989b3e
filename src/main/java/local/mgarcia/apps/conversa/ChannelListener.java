/*
 * Receives per-connection callbacks from every ConnectionManager and relays them to the owning
 * ConnectionManager2. When more than one peer is connected, it also rebroadcasts events and audio
 * to every other connected peer in phase 2, so each peer reaches all the others through this node.
 * Errors map to onStall, status to reconnect and warnings to onClose. An identified entity sets
 * state 3 and is saved to the DeviceStore.
 */
package local.mgarcia.apps.conversa;

import java.util.Iterator;

import local.mgarcia.apps.devices.DeviceRecord;
import local.mgarcia.apps.devices.DeviceStore;

final class ChannelListener implements ServiceListener {
	final ConnectionManager2 owner;
	ChannelListener(ConnectionManager2 c) {
		this.owner = c;
	}
	public final void onError(final int id) {
		this.owner.onStall();
	}
	public final void onEvent(final int id, final int command, final int prio, final String message) {
		// forward to other connections again if more than 1 connection
    	if (this.owner.connectionCount > 1) {
    		// Commands listed in allowedIds are only delivered locally and are not forwarded to
    		// other peers.
    		if (!this.owner.allowedIds.contains(command)) {
		    	try {
		    		synchronized (owner.connections) {
			    		final Iterator i = owner.connections.values().iterator();
			    		while (i.hasNext()) {
			    			final ConnectionManager cm = (ConnectionManager)i.next();
			    			// Skipping the connection that produced the event keeps it from being
			    			// echoed back to its sender.
			    			if (cm.isConnected() && cm.getConnectionId() != id && cm.getPhase() == 2) {
			    		    	cm.sendPacket(command, prio, message);
			    			}
			    		}
		    		}
		    	} catch (Exception e) {}
    		}
    	}
    	owner.onEvent(command, prio, message, id);
	}

	public final void onAudio(final int id, final byte[] sound, final int length) {
		// forward like crazy if several connections
    	if (this.owner.connectionCount > 1) {
	    	try {
	    		synchronized (owner.connections) {
		    		final Iterator i = owner.connections.values().iterator();
		    		while (i.hasNext()) {
		    			final ConnectionManager cm = (ConnectionManager)i.next();
		    			// Audio is forwarded with no allowedIds filter, using the same rule of
		    			// excluding the sender and requiring phase 2.
		    			if     (cm.isConnected() && cm.getConnectionId() != id && cm.getPhase() == 2) { 
			    	    	cm.writeRaw(sound, length);
		    			}
		    		}
	    		}
	    	} catch (Exception e) {}
    	}
		owner.onAudio(sound, length, id);
	}

	public final void onStatus(int id) {
		owner.reconnect();
	}
	@Override
	public final void onWarning(int id) {
		owner.onClose();
	}
	@Override
	public final void onEntity(int id, Device e) {
		
		DeviceStore ds = new DeviceStore(owner.context);
		// set conversation state
		owner.setState(3);
		ds.addDevice(new DeviceRecord(e.deviceId, e.description));
    	ds.save();
	}
	@Override
	public final boolean handleEntity(int id, Device e) {
		// Every entity is accepted: the matching manager is signalled ready through
		// acceptConnection.
		owner.acceptConnection(id);
		return true;
	}

}
