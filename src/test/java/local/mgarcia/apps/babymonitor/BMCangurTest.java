package local.mgarcia.apps.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import local.marc.flash.PantallaBlanca;
import local.mgarcia.apps.babymonitor.demo.FiAnormal;
import local.mgarcia.apps.babymonitor.demo.MenuBabyMonitor;
import local.mgarcia.apps.babymonitor.demo.R;
import local.mgarcia.apps.storage.StringListStore;
import local.mgarcia.apps.timer.CountdownTimer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

/**
 * Babysitter mode as a user runs it: the real BMCangur screen bound to the real ServeiCangur. The
 * microphone level comes from a MediaRecorder shadow, the tracks from MediaPlayer media info, the
 * call from the telephony shadow; the looper's clock drives the 100 ms checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BMCangurTest.Microphone.class)
public class BMCangurTest {

	/** The room: the level the microphone hears, and whether it can be opened. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		static int amplitude;
		static boolean broken;

		@Implementation
		protected int getMaxAmplitude() {
			return amplitude;
		}

		@Override
		@Implementation
		protected void start() {
			if (broken) throw new IllegalStateException("microphone busy");
			super.start();
		}
	}

	private static final String NUMBER = "600111222";

	private final Application app = RuntimeEnvironment.getApplication();
	private final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private ServiceController<ServeiCangur> serviceController;
	private ServeiCangur service;
	private ActivityController<BMCangur> screen;
	private String track;

	@Before
	public void room() throws Exception {
		Microphone.amplitude = 0;
		Microphone.broken = false;
		File song = new File(app.getFilesDir(), "nana.mp3");
		song.createNewFile();
		track = song.getAbsolutePath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(3000, 0));
		StringListStore songs = new StringListStore(app, "llista_musiques");
		songs.load();
		songs.add(track);
		songs.save();
		ServiceState inService = new ServiceState();
		inService.setState(ServiceState.STATE_IN_SERVICE);
		shadowOf(telephony).setServiceState(inService);
		battery(80);
		settings().putBoolean("cangur.ajuda", true).putString("numTelefonAvis", NUMBER).commit();
	}

	@After
	public void leave() {
		if (screen != null) screen.pause().stop().destroy();
		if (serviceController != null) serviceController.destroy();
		idle();
	}

	// Job 1: from the menu's babysitter button the screen opens, starts and binds the service, and
	// shows battery, temperature, noise and the demo time left.
	@Test
	public void menuButtonOpensTheScreenWhichBindsTheServiceAndShowsTheIndicators() throws Exception {
		MenuBabyMonitor menu = Robolectric.buildActivity(MenuBabyMonitor.class).setup().get();
		menu.findViewById(R.id.btnModeCangur).performClick();
		Intent opened = shadowOf(menu).getNextStartedActivity();
		assertEquals(BMCangur.class.getName(), opened.getComponent().getClassName());

		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor thermometer = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
		sensors.addSensor(thermometer);
		BMCangur cangur = open(opened);

		assertEquals("80 %", text(cangur, R.id.etqTpcNivellBateria));
		assertEquals(cangur.getString(R.string.etq_TemperaturaInicialCelsius), text(cangur, R.id.etqTemperaturaHabitacioNado));
		assertTrue(text(cangur, R.id.etqTempsDemoCangur).contains("15:00"));
		assertTrue(cangur.findViewById(R.id.etqTempsDemoCangur).isShown());

		waitFor(() -> !sensors.getListeners().isEmpty());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(thermometer, new float[] { 21.5f }).build());
		idle();
		assertEquals(21.5f, service.getAmplitude(), 0f);
		assertTrue(text(cangur, R.id.etqTemperaturaHabitacioNado).contains("21"));

		assertFalse(cangur.findViewById(R.id.iconaDeteccio).isShown());
		Microphone.amplitude = 30000;
		idleFor(300);
		assertTrue("the noise icon shows while the meter hears the room", cangur.findViewById(R.id.iconaDeteccio).isShown());
		assertEquals(0, service.getState());
	}

	// Job 2: the switch arms at once, or after the start delay with a countdown that can be
	// cancelled; switching off disarms.
	@Test
	public void switchArmsNowOrAfterTheCountdownWhichCanBeCancelledAndDisarms() throws Exception {
		BMCangur cangur = open();
		slide(cangur, true);
		assertEquals(2, service.getState());
		idleFor(200);
		assertTrue(cangur.monitorPanel.isShown());
		slide(cangur, false);
		assertEquals(0, service.getState());
		assertFalse(cangur.monitorPanel.isShown());

		settings().putString("tempsEsperaIniciVigilancia", "1").commit();
		screen.pause().resume();
		idle();
		slide(cangur, true);
		assertEquals(1, service.getState());
		assertTrue(cangur.countdownDialog.isShowing());
		waitFor(() -> service.getState() == 2);
		assertNull("the countdown closes when it reaches zero", cangur.countdownDialog);

		slide(cangur, false);
		slide(cangur, true);
		assertEquals(1, service.getState());
		cangur.countdownDialog.cancel();
		idle();
		assertEquals(0, service.getState());
		assertFalse(cangur.startSelector.isOn());
		Thread.sleep(1200);
		idle();
		assertEquals("a cancelled countdown does not arm", 0, service.getState());
	}

	// Job 3: noise lasting the set time plays a track; it stops by hand, or at its end, and the
	// service watches again.
	@Test
	public void lastingNoisePlaysATrackThatStopsByHandOrAtItsEnd() throws Exception {
		settings().putString("numTelefonAvis", "").commit();
		BMCangur cangur = open();
		slide(cangur, true);

		Microphone.amplitude = 30000;
		idleFor(9900);
		assertEquals(2, service.getState());
		idleFor(200);
		assertEquals(3, service.getState());
		assertEquals("nana", service.getCurrentSong());
		assertTrue(text(cangur, R.id.etqBanner).contains("nana"));
		AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(stop.isShowing());

		Microphone.amplitude = 0;
		stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(2500);
		assertEquals(2, service.getState());
		assertNull(service.getCurrentSong());
		assertEquals("", text(cangur, R.id.etqBanner));

		Microphone.amplitude = 30000;
		idleFor(10200);
		assertEquals(3, service.getState());
		Microphone.amplitude = 0;
		idleFor(3000 + 2500);
		assertEquals("the track's end returns to watching", 2, service.getState());
		assertEquals("", text(cangur, R.id.etqBanner));
	}

	private BMCangur open() throws Exception {
		return open(new Intent(app, BMCangur.class));
	}

	/** Opens the screen, and lets the system start and bind the service it asked for. */
	private BMCangur open(Intent intent) throws Exception {
		screen = Robolectric.buildActivity(BMCangur.class, intent).setup();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ServeiCangur.class.getName(), started.getComponent().getClassName());
		serviceController = Robolectric.buildService(ServeiCangur.class, started).create().startCommand(0, 1);
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(started, started.getComponent(), service.onBind(started));
		idle();
		assertTrue(screen.get().service == service);
		return screen.get();
	}

	/** Slides the switch to one end and lets go, as a finger does. */
	private void slide(BMCangur cangur, boolean on) {
		View selector = cangur.startSelector;
		float x = on ? selector.getWidth() - 1 : 1;
		float y = selector.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		selector.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		selector.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
		selector.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private void battery(int level) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
		idle();
	}

	private android.content.SharedPreferences.Editor settings() {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	private static String text(BMCangur cangur, int id) {
		return ((TextView) cangur.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits in real time (bounded) for the service's threads, running posted work meanwhile. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(30);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
