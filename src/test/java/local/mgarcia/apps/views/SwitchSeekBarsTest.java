/*
 * Sends synthetic touches to LongClickableSeekBar and ToggleSeekBar. Robolectric's paused main
 * looper is advanced with idleFor, so delayed posts such as a long-click check run only when the
 * clock passes their time.
 */
package local.mgarcia.apps.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwitchSeekBarsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private int longClicks;

	/**
	 * Touches at x = 10; the y is always 10.
	 */
	private static void touch(android.view.View view, int action) {
		touch(view, action, 10);
	}

	private static void touch(android.view.View view, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, with no meta state.
		view.onTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
	}

	@Test
	public void pressHeldOneAndAHalfSecondsIsALongClick() {
		LongClickableSeekBar bar = new LongClickableSeekBar(app);
		bar.setLongClickListener(new LongClickListener() {
			public void onLongClick(LongClickableSeekBar seekBar) { longClicks++; }
		});

		touch(bar, MotionEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		touch(bar, MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("released early", 0, longClicks);

		// A parent (a scrolling list) takes the gesture: cancelled.
		touch(bar, MotionEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		touch(bar, MotionEvent.ACTION_CANCEL);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals("cancelled", 0, longClicks);

		touch(bar, MotionEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(1, longClicks);
	}

	@Test
	public void releasedSwitchSnapsToTheNearerEnd() {
		ToggleSeekBar selector = new ToggleSeekBar(app);
		selector.setMax(100);
		selector.layout(0, 0, 200, 40);
		// Let go a little past the middle: on.
		touch(selector, MotionEvent.ACTION_DOWN, 10);
		touch(selector, MotionEvent.ACTION_UP, 120);
		assertTrue(selector.isOn());
		assertEquals(100, selector.getProgress());

		// Let go a little before the middle: off.
		touch(selector, MotionEvent.ACTION_DOWN, 190);
		touch(selector, MotionEvent.ACTION_UP, 80);
		assertFalse(selector.isOn());
		assertEquals(0, selector.getProgress());
	}
}
