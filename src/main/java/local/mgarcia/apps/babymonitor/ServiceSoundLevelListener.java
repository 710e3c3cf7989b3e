package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.battery.BatteryListener;

final class ServiceSoundLevelListener implements BatteryListener
{
	final ServeiCangur service;

	ServiceSoundLevelListener(ServeiCangur serveicangur)
	{
		service = serveicangur;
	}

	/**
	 * peakLevel holds the previous reading. Detection sets it to 9999999, so the next reading
	 * always compares as lower.
	 */
	public final void onLevelChanged(int i)
	{
		if (!service.detected)
			service.peakLevel = service.noiseLevel;
		service.noiseLevel = i;
		try
		{
			if (service.audioDetector != null)
				service.detected = service.audioDetector.isCharging();
			if (service.clientHandler != null)
				service.clientHandler.obtainMessage(3, service.noiseLevel, 0).sendToTarget();
			if (service.detected)
			{
				service.peakLevel = 9999999;
			} else
			if (service.noiseLevel < service.peakLevel && i < 10 && service.state == 2)
			{
				service.stopPlaybackIfRunning();
				service.callParents();
			}
		}
		catch (Exception exception) { }
	}
}
