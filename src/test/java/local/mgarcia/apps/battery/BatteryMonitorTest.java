/*
 * Robolectric tests of BatteryMonitor that are driven by battery-changed broadcasts. Each step
 * sends a broadcast, then idles the main looper so that the registered receivers run, and then
 * reads the monitor. One test checks a single reading taken from the sticky broadcast. The other
 * checks continuous monitoring through a listener until monitoring is stopped.
 */
package local.mgarcia.apps.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryMonitorTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Integer> levels = new ArrayList<Integer>();

	/**
	 * Builds a battery-changed intent with only the level, scale and plug-source extras set.
	 */
	private static Intent battery(int level, int scale, int plugged) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
	}

	@Test
	public void oneReadingTakesTheStickyLevelAsPercentage() {
		// The broadcast is sticky, so a receiver registered later by requestLevel still gets this
		// reading at once.
		app.sendStickyBroadcast(battery(45, 50, 0));
		shadowOf(Looper.getMainLooper()).idle();
		BatteryMonitor monitor = new BatteryMonitor(app, null);

		monitor.requestLevel();
		shadowOf(Looper.getMainLooper()).idle();
		// A level of 45 on a scale of 50 is expected as 45 * 100 / 50 = 90 percent.
		assertEquals(90, monitor.getLevel());

		// The one-shot receiver is gone: later broadcasts leave the reading as it was.
		app.sendBroadcast(battery(10, 100, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(90, monitor.getLevel());
	}

	@Test
	public void monitoringReportsEveryChangeAndChargingUntilStopped() {
		BatteryMonitor monitor = new BatteryMonitor(app, new BatteryListener() {
			public void onLevelChanged(int percentage) { levels.add(percentage); }
		});
		monitor.startMonitoring();

		// A USB plug value must make isCharging true, and the plug value 0 sent next must make it
		// false.
		app.sendBroadcast(battery(30, 100, BatteryManager.BATTERY_PLUGGED_USB));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(monitor.isCharging());
		app.sendBroadcast(battery(9, 100, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(monitor.isCharging());

		monitor.stopMonitoring();
		app.sendBroadcast(battery(8, 100, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The level 8 sent after stopMonitoring is absent, so the listener heard only the two
		// readings sent while monitoring was on.
		assertEquals(List.of(30, 9), levels);
	}
}
