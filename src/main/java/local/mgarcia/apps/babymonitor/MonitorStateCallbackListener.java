/*
 * Reacts to phone-call state for the service. When the line goes idle it calls hangUp. When a call
 * starts it restores the ringer mode if it was silenced, waits 5 seconds, then turns on the
 * speakerphone if that option is set.
 */
package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.telephony.CallStateListener;

final class MonitorStateCallbackListener implements CallStateListener
{
	final ServeiCangur service;


	MonitorStateCallbackListener(ServeiCangur serveicangur)
	{
		service = serveicangur;
	}

	@Override
	public final void onCallEnded()
	{
	}

	@Override
	public final void onIdle()
	{
		service.hangUp();
	}

	@Override
	public final void onRinging(String s)
	{
	}

	@Override
	public final void onCallAnswered()
	{
	}

	@Override
	public final void onCallStarted()
	{
		if (service.silenceRinger)
			service.callMonitor.restoreRingerMode();
		try
		{
			// This blocks the calling thread for the whole 5 seconds before the speaker change.
			Thread.sleep(5000L);
		}
		catch (InterruptedException interruptedexception) { }
		if (service.speakerOnCall)
			service.callMonitor.setSpeakerphone(true);
	}
}
