/*
 * When run, posts message 5 to the service handler, unless the service is stopped or has no
 * handler yet.
 */
package local.mgarcia.apps.babymonitor;

final class DelayedMessageRunnable implements Runnable
{
	final ServeiCangur service;

	DelayedMessageRunnable(ServeiCangur serveicangur)
	{
		service = serveicangur;
	}

	public final void run()
	{
		if (!service.stopped && service.handler != null)
			service.handler.obtainMessage(5).sendToTarget();
	}
}
