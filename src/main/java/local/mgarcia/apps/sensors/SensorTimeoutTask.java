/*
 * Timer task that, on each period, drops and re-registers its owner's sensor listener so that a
 * fresh reading arrives.
 */
package local.mgarcia.apps.sensors;

import java.util.TimerTask;

final class SensorTimeoutTask extends TimerTask {
	final SensorBase owner;

	SensorTimeoutTask(SensorBase owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.unregister();
		owner.register(owner.sensorType);
	}
}
