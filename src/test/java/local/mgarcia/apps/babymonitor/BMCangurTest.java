package local.mgarcia.apps.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.NotificationManager;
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
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import local.marc.flash.PantallaBlanca;
import local.mgarcia.apps.babymonitor.demo.FiAnormal;
import local.mgarcia.apps.babymonitor.demo.MenuBabyMonitor;
import local.mgarcia.apps.babymonitor.demo.R;
import local.mgarcia.apps.storage.StringListStore;
import local.mgarcia.apps.telephony.CallStateMonitor;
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
import org.robolectric.shadows.ShadowPopupMenu;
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
		/**
		 * Static because Robolectric creates the shadow itself. room() resets both fields, so one
		 * test's room does not leak into the next.
		 */
		static int amplitude;
		static boolean broken;

		/**
		 * In these tests 30000 counts as noise, 0 as quiet, and 2000 still counts as noise.
		 */
		@Implementation
		protected int getMaxAmplitude() {
			return amplitude;
		}

		@Override
		@Implementation
		protected void start() {
			// Throwing here makes the screen show its retry dialog (Job 5).
			if (broken) throw new IllegalStateException("microphone busy");
			super.start();
		}
	}

	/**
	 * This is the alarm number, and every call must dial "tel:" followed by it.
	 */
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
		// The playlist takes the audio folder's files first. AppConstants fixes that folder when it
		// loads, so in one JVM it is shared with earlier tests, whose recordings would be picked
		// and fail to play.
		File[] left = new File(AppConstants.audioDir).listFiles();
		if (left != null) for (File file : left) file.delete();
		// An empty file is enough, because the MediaPlayer shadow plays it from the media info
		// below.
		File song = new File(app.getFilesDir(), "nana.mp3");
		song.createNewFile();
		track = song.getAbsolutePath();
		// The track is 3000 ms long with no preparation delay, so the 3 s of looper time in
		// endTrack reaches its end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track), new ShadowMediaPlayer.MediaInfo(3000, 0));
		StringListStore songs = new StringListStore(app, "llista_musiques");
		songs.load();
		songs.add(track);
		songs.save();
		// Starts in service, so that Job 6 can show that a destroyed monitor misses the change to
		// out of service.
		ServiceState inService = new ServiceState();
		inService.setState(ServiceState.STATE_IN_SERVICE);
		shadowOf(telephony).setServiceState(inService);
		// Set to 80 % so that no low-battery call fires unless a test lowers it.
		battery(80);
		settings().putBoolean("cangur.ajuda", true).putString("numTelefonAvis", NUMBER).commit();
	}

	@After
	public void leave() {
		// The screen goes before the service, so it unbinds before the service is destroyed.
		if (screen != null) screen.pause().stop().destroy();
		if (serviceController != null) serviceController.destroy();
		// Each start from idle makes a new integrity check; those left from earlier binds would
		// end a later test's session.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof IntegrityCheckThread) thread.interrupt();
		}
		// Runs whatever the teardown and the interrupts posted.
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

		// The thermometer is added before the screen opens, so it is there when the service looks
		// for sensors.
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor thermometer = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
		sensors.addSensor(thermometer);
		BMCangur cangur = open(opened);

		assertEquals("80 %", text(cangur, R.id.etqTpcNivellBateria));
		assertEquals(cangur.getString(R.string.etq_TemperaturaInicialCelsius), text(cangur, R.id.etqTemperaturaHabitacioNado));
		assertTrue(text(cangur, R.id.etqTempsDemoCangur).contains("15:00"));
		assertTrue(cangur.findViewById(R.id.etqTempsDemoCangur).isShown());

		// The listener registers off the main thread, so the test waits in real time.
		waitFor(() -> !sensors.getListeners().isEmpty());
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(thermometer, new float[] { 21.5f }).build());
		idle();
		assertEquals(21.5f, service.getTemperature(), 0f);
		assertTrue(text(cangur, R.id.etqTemperaturaHabitacioNado).contains("21"));

		assertFalse(cangur.findViewById(R.id.iconaDeteccio).isShown());
		Microphone.amplitude = 30000;
		// 300 ms of looper time covers three of the 100 ms checks.
		idleFor(300);
		assertTrue("the noise icon shows while the meter hears the room", cangur.findViewById(R.id.iconaDeteccio).isShown());
		// State 0 means the meter hears the noise but nothing is armed.
		assertEquals(0, service.getState());
	}

	// Job 2: the switch arms at once, or after the start delay with a countdown that can be
	// cancelled; switching off disarms.
	@Test
	public void switchArmsNowOrAfterTheCountdownWhichCanBeCancelledAndDisarms() throws Exception {
		BMCangur cangur = open();
		slide(cangur, true);
		// With no start delay the switch arms at once, to state 2.
		assertEquals(2, service.getState());
		idleFor(200);
		assertTrue(cangur.monitorPanel.isShown());
		slide(cangur, false);
		assertEquals(0, service.getState());
		assertFalse(cangur.monitorPanel.isShown());

		settings().putString("tempsEsperaIniciVigilancia", "1").commit();
		// Pausing and resuming the screen makes it read the changed setting.
		screen.pause().resume();
		idle();
		slide(cangur, true);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The 1 s countdown runs on the wall clock, so the test waits in real time.
		waitFor(() -> service.getState() == 2);
		assertNull("the countdown closes when it reaches zero", cangur.countdownDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		slide(cangur, false);

		settings().putString("tempsEsperaIniciVigilancia", "2").commit();
		screen.pause().resume();
		idle();
		slide(cangur, true);
		// During the countdown the state is 1.
		assertEquals(1, service.getState());
		cangur.countdownDialog.cancel();
		idle();
		assertEquals(0, service.getState());
		assertFalse(cangur.startSelector.isOn());
		// Sleeps past the 2 s delay in real time, to show that the cancelled countdown never
		// fires.
		Thread.sleep(2200);
		idle();
		assertEquals("a cancelled countdown does not arm", 0, service.getState());
	}

	// Job 3: noise lasting the set time plays a track; it stops by hand, or at its end, and the
	// service watches again.
	@Test
	public void lastingNoisePlaysATrackThatStopsByHandOrAtItsEnd() throws Exception {
		// With no number set, an episode plays a track instead of calling.
		settings().putString("numTelefonAvis", "").commit();
		BMCangur cangur = open();
		slide(cangur, true);

		Microphone.amplitude = 30000;
		// The noise must last the set 10 s: at 9.9 s the service is still watching (2), and at
		// 10.1 s a track plays (3).
		idleFor(9900);
		assertEquals(2, service.getState());
		idleFor(200);
		assertEquals(3, service.getState());
		// The song is named by its file name without the extension.
		assertEquals("nana", service.getCurrentSong());
		assertTrue(text(cangur, R.id.etqBanner).contains("nana"));
		AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(stop.isShowing());

		// Goes quiet first, so the room does not start a new episode once the 2 s wait is over.
		Microphone.amplitude = 0;
		stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		backToWatching();
		assertEquals("", text(cangur, R.id.etqBanner));
		assertFalse(stop.isShowing());

		Microphone.amplitude = 30000;
		// Another 10 s of noise, and then 3 s of looper time reaches the end of the 3000 ms track.
		idleFor(10100);
		assertEquals(3, service.getState());
		Microphone.amplitude = 0;
		idleFor(3000);
		backToWatching();
		assertEquals("the track's end returns to watching", "", text(cangur, R.id.etqBanner));
		// No call was made, because the number is empty.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// Job 4: the next episode calls the alarm number with the speakerphone and the white screen;
	// the end of the call returns to watching; low battery while watching also calls.
	@Test
	public void nextEpisodeCallsTheParentsAndTheEndOfTheCallReturnsToWatching() throws Exception {
		settings().putBoolean("flashAlarmaCangur", true).commit();
		BMCangur cangur = open();
		slide(cangur, true);
		// Drops the activities started so far, so the next one checked is the call.
		shadowOf(app).clearNextStartedActivities();

		Microphone.amplitude = 30000;
		idleFor(10100);
		assertEquals(3, service.getState());
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + NUMBER, call.getDataString());
		assertEquals("the white screen first", PantallaBlanca.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull("a call, not a track", service.getCurrentSong());

		Microphone.amplitude = 0;
		// OFFHOOK turns the speakerphone on. IDLE turns it off and closes the white screen by
		// broadcast.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue("speakerphone on during the call", audio.isSpeakerphoneOn());
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(audio.isSpeakerphoneOn());
		idle();
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> PantallaBlanca.ACTION_CLOSE.equals(i.getAction())));
		backToWatching();

		// At 5 % while watching, the service calls at once.
		battery(5);
		Intent lowBattery = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, lowBattery.getAction());
		assertEquals("tel:" + NUMBER, lowBattery.getDataString());
	}

	// Job 5: when the microphone can't be opened the retry dialog shows; retry starts the meter.
	@Test
	public void microphoneFailureShowsTheRetryDialogAndRetryStartsTheMeter() throws Exception {
		Microphone.broken = true;
		BMCangur cangur = open();
		AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(retry.isShowing());
		assertEquals(cangur.getString(R.string.dlg_Titol_ErrorIniciGravador), shadowOf(retry).getTitle().toString());

		Microphone.broken = false;
		Microphone.amplitude = 30000;
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(300);
		assertTrue("the meter hears the room again", cangur.findViewById(R.id.iconaDeteccio).isShown());
	}

	// Job 6: leaving while armed asks first and then ends the session; the notification reopens
	// the screen on a running session.
	@Test
	public void leavingWhileArmedAsksFirstEndsTheSessionAndTheNotificationReopens() throws Exception {
		BMCangur cangur = open();
		slide(cangur, true);
		idleFor(200);

		// Stopping the screen while armed leaves the service running with its notification.
		screen.pause().stop();
		assertNull("a session left running goes on", shadowOf(app).getNextStoppedService());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's content intent is reopened, as a user tapping it would.
		Intent reopen = shadowOf(notifications.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
		screen.destroy();
		screen = null;
		BMCangur again = open(reopen);
		assertEquals(2, service.getState());
		assertTrue(again.startSelector.isOn());
		idleFor(200);
		assertTrue(again.monitorPanel.isShown());

		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		// Negative keeps the session armed. Positive, below, ends it and stops the service.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(again.isFinishing());
		assertEquals(2, service.getState());

		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(again.isFinishing());
		assertEquals(0, service.getState());
		assertEquals(ServeiCangur.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

		// the ended service's call monitor no longer follows the phone's service state
		CallStateMonitor calls = service.callMonitor;
		serviceController.destroy();
		serviceController = null;
		ServiceState outOfService = new ServiceState();
		outOfService.setState(ServiceState.STATE_OUT_OF_SERVICE);
		shadowOf(telephony).setServiceState(outOfService);
		assertTrue(calls.isInService());
	}

	// Job 7: the options menu opens settings for this mode, the recordings, the music, the
	// music-type popup and the help; Up from those comes back here.
	@Test
	public void menuOpensSettingsListsPopupAndHelpAndUpReturnsHere() throws Exception {
		BMCangur cangur = open();

		assertTrue(shadowOf(cangur).clickMenuItem(R.id.opcio_action_preferencies));
		Intent settings = shadowOf(cangur).getNextStartedActivity();
		assertEquals(Preferencies.class.getName(), settings.getComponent().getClassName());
		// MODE 1 selects this mode's settings.
		assertEquals(1, settings.getIntExtra("MODE", 0));
		Preferencies preferencies = Robolectric.buildActivity(Preferencies.class, settings).setup().get();
		assertEquals(BMCangur.class.getName(), preferencies.getParentActivityIntent().getComponent().getClassName());

		assertTrue(shadowOf(cangur).clickMenuItem(R.id.opcio_action_tipusmusica));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The recordings and music lists are items of the music-type popup, not of the main menu.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.opcio_gestionargravacions));
		Intent recordings = shadowOf(cangur).getNextStartedActivity();
		assertEquals(LlistaGravacions.class.getName(), recordings.getComponent().getClassName());
		LlistaGravacions recordingsList = Robolectric.buildActivity(LlistaGravacions.class, recordings).setup().get();
		assertEquals(BMCangur.class.getName(), recordingsList.getParentActivityIntent().getComponent().getClassName());

		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.opcio_gestionarmusiques));
		Intent music = shadowOf(cangur).getNextStartedActivity();
		assertEquals(LlistaMusiques.class.getName(), music.getComponent().getClassName());
		LlistaMusiques musicList = Robolectric.buildActivity(LlistaMusiques.class, music).setup().get();
		assertEquals(BMCangur.class.getName(), musicList.getParentActivityIntent().getComponent().getClassName());

		assertTrue(shadowOf(cangur).clickMenuItem(R.id.opcio_ajudacangur));
		assertEquals(cangur.getString(R.string.dlg_Titol_AjudaCangur), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	// Job 8: the demo countdown ends the session: the screen closes and FiAnormal shows; with no
	// screen bound the service opens FiAnormal, closes the stale screen and stops.
	@Test
	public void endOfDemoTimeEndsTheSessionAndShowsFiAnormal() throws Exception {
		BMCangur cangur = open();
		slide(cangur, true);
		// Finishes the demo timer at once instead of waiting out its 15 minutes.
		demoTimer().onFinish();
		idle();
		assertEquals(0, service.getState());
		assertEquals(FiAnormal.class.getName(), shadowOf(cangur).getNextStartedActivity().getComponent().getClassName());
		assertTrue(cangur.isFinishing());

		screen.pause().stop().destroy();
		screen = null;
		BMCangur left = open();
		slide(left, true);
		// With the screen paused, the service itself must open FiAnormal and close the stale
		// screen.
		screen.pause();
		demoTimer().onFinish();
		idle();
		assertEquals(FiAnormal.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue("the close broadcast ends the stale screen", left.isFinishing());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	// Job 8: the integrity check ends the session too; its hidden strings are not decoded here, so
	// it fails about 12.5 s after the service starts watching.
	@Test
	public void failedIntegrityCheckEndsTheSessionAndShowsFiAnormal() throws Exception {
		BMCangur cangur = open();
		slide(cangur, true);
		// Waits up to 15 s of real time, past the roughly 12.5 s the check takes to fail.
		for (int i = 0; i < 150 && !cangur.isFinishing(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue(cangur.isFinishing());
		assertEquals(0, service.getState());
		assertEquals(FiAnormal.class.getName(), shadowOf(cangur).getNextStartedActivity().getComponent().getClassName());
	}

	// Rule: more than 5 s of quiet resets the noise counters, so short noises apart never add up.
	@Test
	public void quietResetsTheCounters() throws Exception {
		BMCangur cangur = open();
		slide(cangur, true);
		Microphone.amplitude = 30000;
		// 2 s of noise, then 6 s of quiet, which is over the 5 s reset, clears the count. The next
		// 3 s of noise stays under 10 s, so nothing plays.
		idleFor(2000);
		Microphone.amplitude = 0;
		idleFor(6000);
		assertEquals(0, service.getSoundCount());
		Microphone.amplitude = 30000;
		idleFor(3000);
		assertEquals(2, service.getState());
		assertNull(service.getCurrentSong());
	}

	// Rule: a cry quieter than the loudest still counts as noise.
	@Test
	public void moderateNoiseIsHeard() throws Exception {
		BMCangur cangur = open();
		// 2000 is far below the 30000 used elsewhere, but it is still heard.
		Microphone.amplitude = 2000;
		idleFor(300);
		assertTrue(cangur.findViewById(R.id.iconaDeteccio).isShown());
	}

	// Rule: with the call set on the 2nd episode, the 1st plays a track and the 2nd calls; with no
	// number set every episode plays.
	@Test
	public void nthEpisodeCallsTheOthersPlayAndNoNumberOnlyPlays() throws Exception {
		// The call comes on the 2nd episode, and the 1st plays a track.
		settings().putString("episodiTrucadaAvis", "2").commit();
		BMCangur cangur = open();
		slide(cangur, true);
		shadowOf(app).clearNextStartedActivities();
		episode();
		assertEquals("nana", service.getCurrentSong());
		assertNull(shadowOf(app).getNextStartedActivity());
		endTrack();
		episode();
		assertNull(service.getCurrentSong());
		assertEquals(Intent.ACTION_CALL, shadowOf(app).getNextStartedActivity().getAction());
		// The call starts the integrity check, whose thread marks itself first; switching off
		// starts it again unless marked. A finger is never as quick as a busy machine is slow.
		waitFor(() -> service.monitorThread.mismatch);

		slide(cangur, false);
		screen.pause();
		// The call is set on the 1st episode but there is no number, so both episodes play.
		settings().putString("episodiTrucadaAvis", "1").putString("numTelefonAvis", "").commit();
		screen.resume();
		idle();
		slide(cangur, true);
		for (int i = 0; i < 2; i++) {
			episode();
			assertEquals("nana", service.getCurrentSong());
			endTrack();
		}
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// Rule: a stored track whose file was deleted is left out, so an episode plays one that is left.
	@Test
	public void aDeletedStoredTrackIsLeftOutOfThePlaylist() throws Exception {
		StringListStore songs = new StringListStore(app, "llista_musiques");
		songs.load();
		// These are 40 paths to files never created. Only the real track survives, so trackCount
		// is 1.
		for (int i = 0; i < 40; i++) songs.add(new File(app.getFilesDir(), "esborrada" + i + ".mp3").getAbsolutePath());
		songs.save();
		settings().putString("numTelefonAvis", "").commit();
		BMCangur cangur = open();
		slide(cangur, true);
		assertEquals(1, service.trackCount);
		episode();
		assertEquals("nana", service.getCurrentSong());
	}

	// Rule: pulling the charger with the battery low while watching calls at once, even at the
	// level it had while charging.
	@Test
	public void unpluggingALowBatteryWhileWatchingCalls() throws Exception {
		BMCangur cangur = open();
		slide(cangur, true);
		shadowOf(app).clearNextStartedActivities();
		// At 8 % while charging there is no call. The same 8 % after unplugging calls.
		battery(8, BatteryManager.BATTERY_PLUGGED_AC);
		assertNull("no call while charging", shadowOf(app).getNextStartedActivity());
		battery(8);
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + NUMBER, call.getDataString());
	}

	/** Noise for the set 10 s, then quiet. */
	private void episode() {
		Microphone.amplitude = 30000;
		// 10.1 s, so that one check falls after the 10 s of noise.
		idleFor(10100);
		assertEquals(3, service.getState());
		Microphone.amplitude = 0;
	}

	private void endTrack() throws InterruptedException {
		idleFor(3000);
		backToWatching();
	}

	/** After a track or a call the meter waits 2 s (wall clock) before it listens again. */
	private void backToWatching() throws InterruptedException {
		idle();
		assertEquals(2, service.getState());
		assertNull(service.getCurrentSong());
		// The 2 s wait runs on the wall clock, so the thread sleeps in real time and the looper
		// then advances too.
		Thread.sleep(2100);
		idleFor(2100);
	}

	private CountdownTimer demoTimer() throws Exception {
		// The demo timer is held in the private field named recorder.
		java.lang.reflect.Field recorder = ServeiCangur.class.getDeclaredField("recorder");
		recorder.setAccessible(true);
		return (CountdownTimer) recorder.get(service);
	}

	private BMCangur open() throws Exception {
		return open(new Intent(app, BMCangur.class));
	}

	/** Opens the screen, and lets the system start and bind the service it asked for (made once). */
	private BMCangur open(Intent intent) throws Exception {
		Intent serviceIntent = new Intent(app, ServeiCangur.class);
		if (serviceController == null) {
			// Built once and reused, so reopening the screen binds the same service.
			serviceController = Robolectric.buildService(ServeiCangur.class, serviceIntent).create();
			service = serviceController.get();
		}
		// The bind returns this service's binder, so the screen gets the instance built here.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent, serviceIntent.getComponent(), service.onBind(serviceIntent));
		screen = Robolectric.buildActivity(BMCangur.class, intent).setup();
		// The screen must start the service, not only bind it.
		assertEquals(serviceIntent.getComponent(), shadowOf(app).getNextStartedService().getComponent());
		// The start command then runs as the system would run it.
		serviceController.startCommand(0, 1);
		idle();
		assertTrue(screen.get().service == service);
		return screen.get();
	}

	/** Slides the switch to one end and lets go, as a finger does. */
	private void slide(BMCangur cangur, boolean on) {
		View selector = cangur.startSelector;
		// One pixel inside the chosen end. Down, move and up all happen at the same point.
		float x = on ? selector.getWidth() - 1 : 1;
		float y = selector.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		selector.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		selector.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
		selector.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private void battery(int level) {
		// 0 means unplugged.
		battery(level, 0);
	}

	private void battery(int level, int plugged) {
		// Sent sticky, so a receiver registered later still gets the latest state. A scale of 100
		// makes the level a percentage.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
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
		// Waits at most 100 × 30 ms, about 3 s, and then the assertion fails.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(30);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
