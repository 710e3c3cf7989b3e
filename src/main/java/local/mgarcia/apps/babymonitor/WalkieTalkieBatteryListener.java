package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.battery.BatteryListener;

/**
 * Forwards battery level changes to the peer, keeping the previous level in previousBatteryLevel
 * for the low-battery comparison.
 */
final class WalkieTalkieBatteryListener implements BatteryListener {

	private final WalkieTalkieListener owner;
	
	WalkieTalkieBatteryListener(WalkieTalkieListener owner) {
		this.owner = owner;
	}

	@Override
	public void onLevelChanged(int level) {
		owner.service.previousBatteryLevel = owner.service.batteryLevel;
		owner.service.batteryLevel = level;
		if (owner.service.batteryMonitor!=null) {
			owner.service.charging = owner.service.batteryMonitor.isCharging();
		}	
		// If batteryMonitor is null, the last known charging flag is sent.
		owner.service.sendMessage(4, level, String.valueOf(owner.service.charging));
	}
}
