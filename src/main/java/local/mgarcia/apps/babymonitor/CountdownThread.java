/*
 * Counts the service's recordMode down once a second on a background thread and posts message 4 to
 * the service handler after each tick. When the count runs out or recording is stopped, it resets
 * the service counters.
 */
package local.mgarcia.apps.babymonitor;

final class CountdownThread extends Thread
{
	final ServeiCangur service;


	private CountdownThread(ServeiCangur serveicangur)
	{
		service = serveicangur;
	}

	/**
	 * The byte argument is ignored and only selects this constructor.
	 */
	CountdownThread(ServeiCangur serveicangur, byte byte0)
	{
		this(serveicangur);
	}

	public final void run()
	{
		do
		{
			if (service.recordMode <= 0 || service.recordStopped)
				break;
			try
			{
				Thread.sleep(1000L);
			}
			catch (InterruptedException interruptedexception) { }
			// An interrupted sleep is swallowed and the decrement still happens, so that tick can
			// come early.
			service.recordMode = -1 + service.recordMode;
			if (service.recordMode >= 0 && !service.recordStopped && service.handler != null)
				service.handler.obtainMessage(4).sendToTarget();
		} while (true);
		service.resetCounters();
	}
}
