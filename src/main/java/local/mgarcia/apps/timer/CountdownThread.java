package local.mgarcia.apps.timer;

/**
 * The worker thread managed by CountdownTimer wakes up every interval
 * and loops until the remaining time has elapsed
 */
final class CountdownThread extends Thread {
	
	final CountdownTimer timer;

	CountdownThread(CountdownTimer ctimer) {
		timer = ctimer;
	}

	@Override
	public final void run() {
		// Set here rather than in start(), so running stays false until the thread actually
		// begins.
		timer.running = true;
						
		while (timer.running) {
			try {
				sleep(timer.interval);
			} catch (InterruptedException e) {
			}
			// cancel() clears running before it interrupts, so a countdown stopped during its
			// sleep ends here without another tick.
			if (Thread.interrupted() || !timer.running) {				
				timer.running = false;
				continue;
			}
           	// A remaining time of 2500 becomes 1500, then 500, then -500, which is clamped to 0
           	// below.
           	timer.remaining -= timer.interval;            
            if (timer.remaining > 0) {                
                timer.onTick(timer.remaining);
            } else {
                timer.remaining = 0;
                timer.running = false;
                // Cancelled before the final callbacks so the listener sees a stopped timer.
                cancel();
                timer.onTick(0);
                timer.onFinish();
            }
		}
		timer.running = false;
	}

	public final void cancel() {
		timer.running = false;
		interrupt();
	}

}
