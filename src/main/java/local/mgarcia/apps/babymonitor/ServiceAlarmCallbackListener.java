/*
 * Bridges a timer to the service. Each tick sends its value to the client as arg1 of message 100,
 * and the finish posts message 101 to the service handler.
 */
package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.timer.TickListener;

final class ServiceAlarmCallbackListener implements TickListener
{
	final ServeiCangur service;

	ServiceAlarmCallbackListener(ServeiCangur serveicangur)
	{
		service = serveicangur;
	}

	public final void onFinish()
	{
		if (service.handler != null)
			service.handler.obtainMessage(101).sendToTarget();
	}

	public final void onTick(int i)
	{
		if (service.clientHandler != null)
			service.clientHandler.obtainMessage(100, i, 0).sendToTarget();
	}
}
