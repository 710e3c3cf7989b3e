package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.sensors.SensorValueListener;

/**
 * Stores a new temperature reading and sends it to the peer as message 49, the same type onEvent
 * parses.
 */
final class TemperatureListener implements SensorValueListener {

	private final ServeiWalkieTalkie service;
	
	TemperatureListener(ServeiWalkieTalkie service) {
		this.service = service;
	}
	
	@Override
	public void onValueChanged(float value) {
		service.temperature = value;
		// The value is stored before it is sent. Float.toString produces text that
		// Float.parseFloat reads back as the same value.
		service.sendMessage(49, Float.toString(value));
	}

}
