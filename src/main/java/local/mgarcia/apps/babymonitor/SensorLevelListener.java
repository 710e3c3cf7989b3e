/*
 * Stores each new sensor reading as the service temperature and forwards it as text in message 49
 * to the bound client, if there is one.
 */
package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.sensors.SensorValueListener;

final class SensorLevelListener implements SensorValueListener
{
	final ServeiCangur service;

	SensorLevelListener(ServeiCangur serveicangur)
	{
		service = serveicangur;
	}

	public final void onValueChanged(float f)
	{
		service.temperature = f;
		if (service.clientHandler != null)
			service.clientHandler.obtainMessage(49, Float.toString(f)).sendToTarget();
	}
}
