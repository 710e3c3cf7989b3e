/*
 * Runs CountdownTimer on real time with plain JUnit and checks its ticks and single finish.
 */
package local.mgarcia.apps.timer;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CountdownTimerTest {

	/**
	 * Callbacks arrive on the timer's thread, hence the synchronized list and the volatile
	 * counter.
	 */
	private final List<Integer> ticks = Collections.synchronizedList(new ArrayList<Integer>());
	private volatile int finishes;
	private final TickListener listener = new TickListener() {
		public void onTick(int timeRemaining) { ticks.add(timeRemaining); }
		public void onFinish() { finishes++; }
	};

	@Test
	public void countsDownEverySecondThenFinishesOnce() throws Exception {
		// From 2500 ms one tick per second gives 1500, 500, then 0. The extra 300 ms would catch a
		// late tick or a second finish.
		CountdownTimer timer = new CountdownTimer(2500, listener);
		timer.start();
		for (int i = 0; i < 60 && finishes == 0; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(300);
		assertEquals(1, finishes);
		assertEquals(List.of(1500, 500, 0), ticks);
		assertEquals(0, timer.getRemaining());
	}

	@Test
	public void stoppedCountdownNeverFinishes() throws Exception {
		// Stopped at 300 ms, before the first tick; 1600 ms more runs past the 1500 ms end.
		CountdownTimer timer = new CountdownTimer(1500, listener);
		timer.start();
		Thread.sleep(300);
		timer.stop();
		Thread.sleep(1600);
		assertEquals(0, finishes);
		assertEquals(List.of(), ticks);
	}
}
