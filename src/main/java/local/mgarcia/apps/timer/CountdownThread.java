package local.mgarcia.apps.timer;

/**
 * The worker thread managed by CountdownTimer wakes up every interval
 * and loops until the remaining time has elapsed
 */
final class CountdownThread extends Thread {
	
	final CountdownTimer timer;
	/**
	 * Set by cancel(). A cancelled worker no longer counts down or sets running, which by then
	 * belongs to the worker that replaced it.
	 */
	private volatile boolean cancelled;

	CountdownThread(CountdownTimer ctimer) {
		timer = ctimer;
	}

	@Override
	public final void run() {
		// Set here rather than in start(), so running stays false until the thread actually
		// begins.
		setRunning(true);
						
		while (timer.running && !cancelled) {
			try {
				sleep(timer.interval);
			} catch (InterruptedException e) {
			}
			// cancel() marks the worker before it interrupts, so a countdown stopped during its
			// sleep ends here without another tick.
			if (Thread.interrupted() || cancelled || !timer.running) {				
				setRunning(false);
				continue;
			}
           	// A remaining time of 2500 becomes 1500, then 500, then -500, which is clamped to 0
           	// below.
           	timer.remaining -= timer.interval;            
            if (timer.remaining > 0) {                
                timer.onTick(timer.remaining);
            } else {
                timer.remaining = 0;
                setRunning(false);
                // Cancelled before the final callbacks so the listener sees a stopped timer.
                cancel();
                timer.onTick(0);
                timer.onFinish();
            }
		}
		setRunning(false);
	}

	public final void cancel() {
		synchronized (timer) {
			setRunning(false);
			cancelled = true;
		}
		interrupt();
	}

	private void setRunning(boolean value) {
		synchronized (timer) {
			if (!cancelled) timer.running = value;
		}
	}

}
