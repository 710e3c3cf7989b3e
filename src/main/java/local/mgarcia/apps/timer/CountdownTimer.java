/*
 * Counts down from a start value in one-second steps on a CountdownThread worker and forwards each
 * tick and the finish to a TickListener. The worker reads and writes the package-private interval,
 * remaining and running fields directly. stop cancels the worker, and start creates a new one that
 * continues from the current remaining value, so calling stop then start resumes the countdown.
 * Callbacks run on the worker thread. Example: 3500 ms ticks 2500, 1500 and 500, then clamps to 0,
 * ticks 0 and finishes.
 */
package local.mgarcia.apps.timer;

/**
 * CountdownTimer allows to schedule a countdown (ie. to finish after X milliseconds) and receive notifications.
 * Timer can start/stop/resume at any time	
 */
public class CountdownTimer implements TickListener {

	private static final String TAG = CountdownTimer.class.getSimpleName();

	private TickListener callback; 
	private CountdownThread worker;
	int interval;
	int remaining;
	boolean running;
	

	public CountdownTimer(int millisToFinish, TickListener tickListener) {
		super();
		running = false;
		callback = tickListener;
		remaining = millisToFinish;
		interval = 1000;			
	}

	public final void start() {
		if ( !running ) {
			if (worker != null) {
				stop();
			}
			worker = new CountdownThread(this);
			worker.start();
		}
	}
	
	public final void stop() {
		if ( worker != null ) {
			worker.cancel();
			worker = null;
		}
	}
	
	public final int getRemaining() {
		return remaining;
	}
	
	@Override
	public final void onTick(int timeRemaining) {
		if ( callback != null ) {
			callback.onTick(timeRemaining);
		}
		
	}
	
	@Override
	public final void onFinish() {
		// This cancels and drops the worker that is itself calling onFinish, so a later start
		// builds a fresh one.
		stop();
		if ( callback != null ) {
			callback.onFinish();
		}
	}

}
