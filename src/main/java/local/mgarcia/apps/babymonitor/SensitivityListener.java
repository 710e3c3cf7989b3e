package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.sensors.SensorValueListener;

/**
 * Stores a new sensitivity value and sends it to the peer as message 49, the same type onEvent
 * parses.
 */
final class SensitivityListener implements SensorValueListener {

	private final ServeiWalkieTalkie service;
	
	SensitivityListener(ServeiWalkieTalkie service) {
		this.service = service;
	}
	
	@Override
	public void onValueChanged(float value) {
		service.threshold = value;
		service.sendMessage(49, Float.toString(value));
	}

}
