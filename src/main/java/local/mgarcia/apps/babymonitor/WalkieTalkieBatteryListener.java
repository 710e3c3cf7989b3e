package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.battery.BatteryListener;

/**
 * Forwards battery level changes to the peer, keeping the previous level in bestLatency for the
 * low-battery comparison.
 */
final class WalkieTalkieBatteryListener implements BatteryListener {

	private final WalkieTalkieListener owner;
	
	WalkieTalkieBatteryListener(WalkieTalkieListener owner) {
		this.owner = owner;
	}

	@Override
	public void onLevelChanged(int level) {
		owner.service.bestLatency = owner.service.minLatency;
		owner.service.minLatency = level;
		if (owner.service.cameraSession!=null) {
			owner.service.pinged = owner.service.cameraSession.isCharging();
		}	
		// If cameraSession is null, the last known charging flag is sent.
		owner.service.sendMessage(4, level, String.valueOf(owner.service.pinged));
	}
}
