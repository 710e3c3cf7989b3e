/*
 * Time moves only on the main looper's clock: idleFor advances it and runs the work that falls
 * due. This lets the splash's delayed start of the menu be timed without real waiting. start()
 * turns any started intent into a built activity by its class name, and savePng() draws a window's
 * decor view into a bitmap.
 */
package local.mgarcia.apps.babymonitor.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does: the launcher activity from the manifest, then, two seconds
 * later, the menu. Saves a PNG of each screen under the build folder (target/ by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void launcherShowsSplashThenMenuWithThreeModeButtons() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity splash = start(launch);
		assertTrue(splash.findViewById(R.id.etqComprovacioLlicencia) != null);
		savePng(splash, "splash");

		// The two idles bracket the delay: at 1.5 s nothing is started and the splash stays open,
		// while at 2 s it has started the next screen and is finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertNull(shadowOf(splash).peekNextStartedActivity());
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(splash.isFinishing());

		Activity menu = start(shadowOf(splash).getNextStartedActivity());
		assertEquals(MenuBabyMonitor.class, menu.getClass());
		for (int id : new int[] {R.id.btnModeCangur, R.id.btnModeNado, R.id.btnModeResponsables}) {
			assertTrue(menu.findViewById(id).isShown());
			assertTrue(menu.findViewById(id).isEnabled());
		}
		assertFalse(menu.isFinishing());
		savePng(menu, "menu");
	}

	@Test
	public void backOnTheSplashOpensNoMenuLater() {
		// Back is pressed at 0.5 s and the splash is destroyed; idling 2 s more passes the moment
		// the menu would open, so nothing may have been started.
		ActivityController<Presentacio> controller = Robolectric.buildActivity(Presentacio.class).setup();
		Presentacio splash = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		splash.onBackPressed();
		controller.pause().stop().destroy();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertNull(shadowOf(splash).peekNextStartedActivity());
	}

	private static Activity start(Intent intent) throws ClassNotFoundException {
		// asSubclass throws ClassCastException if the intent names a class that is not an
		// Activity.
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static void savePng(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Real drawing relies on the class's NATIVE graphics mode; createBitmap throws
		// IllegalArgumentException if the decor view has zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The buildDir system property picks the folder, otherwise "target" relative to the
		// working directory; FileOutputStream throws if that folder does not exist.
		File file = new File(System.getProperty("buildDir", "target"), name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 100 has no effect on PNG, which is lossless; compress returns false when
			// writing fails.
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
	}
}
