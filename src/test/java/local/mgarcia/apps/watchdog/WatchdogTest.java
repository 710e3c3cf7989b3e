/*
 * Runs Watchdog on real time: touches keep it alive, and 250 ms x 3 missed checks of silence give
 * one timeout and stop it.
 */
package local.mgarcia.apps.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class WatchdogTest {

	private volatile int timeouts, alives;
	/**
	 * Checked every 250 ms; three misses in a row time out.
	 */
	private final Watchdog watchdog = new Watchdog(250, 3, new TimeoutListener() {
		public void onTimeout() { timeouts++; }
		public void onAlive() { alives++; }
	});

	@After
	public void stop() {
		watchdog.stop();
	}

	@Test
	public void touchesKeepItAliveAndSilenceTimesOutOnce() throws Exception {
		watchdog.start();
		// Eight touches 50 ms apart, 400 ms in all, never leave a check without one.
		for (int i = 0; i < 8; i++) {
			Thread.sleep(50);
			watchdog.touch();
		}
		assertEquals("no timeout while touched", 0, timeouts);
		assertTrue(alives > 0);

		// 250 ms x 3 misses: silent for 750 ms or more times out, then the watchdog stops.
		for (int i = 0; i < 120 && timeouts == 0; i++) {
			Thread.sleep(25);
		}
		assertEquals(1, timeouts);
		// Another 600 ms, more than two check periods, without a second timeout.
		Thread.sleep(600);
		assertEquals("stopped after the timeout", 1, timeouts);
	}
}
