/*
 * Samples the sound meter about every 100 ms and decides when noise has lasted long enough to
 * raise an alarm. Each tick updates the service's noise counters and reports loudness. It then
 * either reposts itself or, once triggered, stops the meter and plays music, calls the stored
 * number, or stops playback, depending on the episode count.
 */
package local.mgarcia.apps.babymonitor;

final class MonitorTickRunnable implements Runnable
{
	final ServeiCangur service;


	MonitorTickRunnable(ServeiCangur serveicangur)
	{
		service = serveicangur;
	}

	public final void run()
	{
		boolean reschedule = false;
		boolean loud;
		// A tick is loud when level * threshold * maxVolume exceeds 100; for example, level 0.5,
		// threshold 20 and volume 15 give 150.
		if (service.meter.getLevel() * service.soundThreshold * service.maxVolume > 100D)
		{
			service.soundMaxCount = 0;
			service.soundCount = 100 + service.soundCount;
			loud = true;
		} else
		{
			// Once noise has begun, quiet ticks still add to soundCount, and soundMaxCount tracks
			// the quiet time. After 51 quiet ticks it reaches 5100, which is over 5000, so both
			// counters clear.
			if (service.soundCount > 0)
			{
				service.soundMaxCount = 100 + service.soundMaxCount;
				service.soundCount = 100 + service.soundCount;
			}
			if (service.soundMaxCount > 5000)
			{
				service.soundMaxCount = 0;
				service.soundCount = 0;
			}
			loud = false;
		}
		service.notifyNoise(loud);

		// soundCount grows by 100 per counted tick, so with delayMs 3000 the alarm fires on the
		// 30th counted tick, and only while manual is set.
		boolean alarmTriggered = (service.soundCount >= service.delayMs && service.manual);
		
		if (alarmTriggered)
		{
			service.stopMeter();
			service.stopPlaybackIfRunning();
			service.state = 3;
			if (service.phoneNumber != null)
				service.episodeCount = 1 + service.episodeCount;
			
			// When episodeCount equals callEpisode and a phone number and an available call
			// monitor exist, it calls. Past callEpisode, playback stops. Below it, playback
			// starts.
			if ((service.episodeCount == service.callEpisode) && service.phoneNumber != null 
					&& service.callMonitor != null && service.callMonitor.isInService())
			{
				if (service.flashEnabled)
					service.toggleScreen(true);
				service.callParents();
				
			} else
			if (service.episodeCount > service.callEpisode)
			{
				service.stopPlayback();
			} else
			{
				if (service.trackCount > 0 && service.flashEnabled)
					service.toggleScreen(true);
				if (!service.startPlayback())
					service.stopPlayback();
			}
		} else
		{
			reschedule = true;
		}
		// Once the alarm fires, the runnable is not reposted, so checking stops until something
		// restarts it.
		if (reschedule)
			service.uiHandler.postDelayed(service.checkRunnable, 100L);
	}
}
