package local.mgarcia.apps.babymonitor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The end-of-demo screen the services open: Continue goes back to the menu, Buy and Rate close it. */
@RunWith(RobolectricTestRunner.class)
public class FiAnormalTest {

	private FiAnormal screen;

	@Before
	public void open() {
		screen = Robolectric.buildActivity(FiAnormal.class).setup().get();
	}

	@Test
	public void continueReturnsToTheMenu() {
		// btnFiAnormal3 is the Continue button; 1 and 2 are Buy and Rate.
		screen.findViewById(R.id.btnFiAnormal3).performClick();
		Intent menu = shadowOf(screen).getNextStartedActivity();
		assertEquals(MenuBabyMonitor.class.getName(), menu.getComponent().getClassName());
		// Only the CLEAR_TOP bit is checked, so other flags on the intent do not fail the test.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, menu.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		assertTrue(screen.isFinishing());
	}

	// The store addresses are hidden strings, not decoded: Buy and Rate open nothing but close.
	@Test
	public void buyAndRateCloseTheScreenOpeningNothing() {
		screen.findViewById(R.id.btnFiAnormal1).performClick();
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertTrue(screen.isFinishing());

		// A second instance is needed because the first is already finishing after Buy.
		FiAnormal again = Robolectric.buildActivity(FiAnormal.class).setup().get();
		again.findViewById(R.id.btnFiAnormal2).performClick();
		assertNull(shadowOf(again).getNextStartedActivity());
		assertTrue(again.isFinishing());
	}
}
