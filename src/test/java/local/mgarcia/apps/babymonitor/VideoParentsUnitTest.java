/*
 * Runs the parents' unit in video mode against a baby made of a Peer, plus an MjpegServer that
 * stands in for the baby's camera. Setup fakes audio input, sets Wi-Fi and video preferences, and
 * opens the sender screen. It confirms the typed address through the connect switch's dialog, and
 * waits until the baby Peer sees the link and the video button shows. openVideo clicks that
 * button, answers ready from the baby, and builds the video screen from the started intent. It
 * then feeds frames with streamUntil until the progress bar hides. Tests then send baby messages
 * through the Peer and check the screen's controls, the dialogs, the service state and the
 * messages the baby received.
 */
package local.mgarcia.apps.babymonitor;

import static local.mgarcia.apps.babymonitor.WalkieUnit.idle;
import static local.mgarcia.apps.babymonitor.WalkieUnit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import local.mgarcia.apps.babymonitor.WalkieUnit.Peer;
import local.mgarcia.apps.babymonitor.demo.FiAnormal;
import local.mgarcia.apps.babymonitor.demo.R;
import local.mgarcia.apps.mjpeg.MJPEGView;
import local.mgarcia.apps.mjpeg.MjpegServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

/**
 * The parents' unit in video mode: the walkie screen and its service linked on Wi-Fi to a baby
 * unit on 127.0.0.1 (a bare conversation), and the baby's camera an MJPEG server on port 9085
 * fed by the test. The integrity check ends each session 11 s after it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoParentsUnitTest {
	private final WalkieUnit unit = new WalkieUnit();
	/**
	 * One 320x240 NV21 frame, 115200 bytes, fed to the camera server on each round.
	 */
	private final byte[] nv21 = new byte[320 * 240 * 3 / 2];
	private Peer baby;
	private MjpegServer babyCamera;
	private ActivityController<BMVideoWalkieTalkie> video;

	@Before
	public void parentsLinkedToBaby() throws Exception {
		// Each read waits 20 ms and reports the full size as read, so talking yields audio at a
		// steady pace with no microphone.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		shadowOf(unit.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// The first screens built in a JVM take seconds: that cost is paid before the session starts.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(R.layout.bm_videowalkietalkie);
		// Automatic Wi-Fi connection is off, so sliding the connect switch asks for the address in
		// a dialog.
		unit.wifiOn().preference("tipusConnexioWalkieTalkie", true).preference("connexioAutomaticaWifi", false)
				.preference("modeConnexioWifi", "2").preference("qualitatVideo", "3");
		baby = unit.babyListens();
		unit.open(ServeiWalkieTalkie.modeSender);

		// Sliding the switch opens the address dialog; the loopback address is typed and
		// confirmed.
		WalkieUnit.slide(unit.screen.connectSwitch, true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((AutoCompleteTextView) dialog.findViewById(R.id.dialog_text)).setText("127.0.0.1");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the first link in a JVM can take longer than one wait
		for (int i = 0; i < 3 && !baby.events.contains("43/0"); i++) {
			waitFor(() -> unit.service.getLinkState() == 3 && baby.events.contains("43/0"));
		}
		// the baby unit tells it has a camera
		baby.sendMessage(54, 0, "{\"CAMERA\":true}");
		// The video button appears only after the camera announcement.
		waitFor(() -> unit.screen.findViewById(R.id.btnActivarModeVideo).getVisibility() == View.VISIBLE);

		// Started before any test opens video, and awaited, so the first openVideo finds a stream
		// on port 9085.
		babyCamera = new MjpegServer(null);
		babyCamera.start();
		waitFor(() -> !babyCamera.isStopped());
	}

	@After
	public void stop() throws Exception {
		// Closes the program only when a video screen is still open; the camera server and the
		// unit are stopped after it.
		if (video != null && !video.get().isFinishing()) video.get().tancarPrograma();
		babyCamera.stop();
		unit.stop();
		idle();
	}

	/** The video button asks the baby, which answers ready; the video screen opens on its stream. */
	private BMVideoWalkieTalkie openVideo() throws Exception {
		// Cleared so that checks such as contains("40/0") see only messages sent after this video
		// request.
		baby.events.clear();
		unit.screen.findViewById(R.id.btnActivarModeVideo).performClick();
		waitFor(() -> baby.events.contains("37/0"));
		assertTrue("video asked", baby.events.contains("37/0"));
		// The baby's ready answer makes the service start the video screen.
		baby.sendMessage(38, 0, "");
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(unit.app).getNextStartedActivity()) != null
				&& started[0].getComponent().getClassName().equals(BMVideoWalkieTalkie.class.getName()));
		video = Robolectric.buildActivity(BMVideoWalkieTalkie.class, started[0]).setup();
		BMVideoWalkieTalkie screen = video.get();
		// The progress bar hides once the first frame is shown, so frames are fed until then.
		streamUntil(() -> screen.progressBar.getVisibility() == View.GONE);
		assertEquals("first frame shown", View.GONE, screen.progressBar.getVisibility());
		return screen;
	}

	/** The baby's camera sends a frame every 250 ms until the condition holds (at most 5 s). */
	private void streamUntil(BooleanSupplier condition) throws Exception {
		// At most 20 rounds of 250 ms, 5 s in all, with the main looper run after each frame.
		for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
			babyCamera.processFrame(nv21);
			Thread.sleep(250);
			idle();
		}
	}

	private static Bitmap frameShown(BMVideoWalkieTalkie screen) throws Exception {
		// The shown bitmap is a private field of MJPEGView, read by reflection.
		Field frame = MJPEGView.class.getDeclaredField("frame");
		frame.setAccessible(true);
		return (Bitmap) frame.get(screen.mjpegView);
	}

	private static void tap(View view) {
		long time = SystemClock.uptimeMillis();
		// Raw down and up events 50 ms apart, at point (1, 1), instead of performClick, so touch
		// listeners see both a press and a release.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** The alert dialog showing this message, or null. */
	private static AlertDialog shown(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) return (AlertDialog) dialog;
		}
		return null;
	}

	private String text(BMVideoWalkieTalkie screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void videoButtonShowsTheBabysStreamAtTheQualitySet() throws Exception {
		BMVideoWalkieTalkie screen = openVideo();
		assertEquals(ServeiWalkieTalkie.modeSender, BMVideoWalkieTalkie.mode);
		assertEquals(unit.app.getString(R.string.etq_DispositiuResponsable), text(screen, R.id.etqExtremVideoWalkieTalkie));
		// low quality: 176x144 frames
		Bitmap frame = frameShown(screen);
		assertEquals(176, frame.getWidth());
		assertEquals(144, frame.getHeight());
	}

	@Test
	public void streamTimeLimitClosesTheVideo() throws Exception {
		// A value of "1" closes the video after 60 s: after 59 s the screen is still open, and one
		// more second finishes it.
		unit.preference("tempsVideo", "1");
		BMVideoWalkieTalkie screen = openVideo();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertFalse(screen.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(screen.isFinishing());
		waitFor(() -> baby.events.contains("40/0"));
		assertTrue("baby told", baby.events.contains("40/0"));
	}

	@Test
	public void controlsReachTheBabyAndItsAnswersShow() throws Exception {
		BMVideoWalkieTalkie screen = openVideo();

		screen.mBtnFlash.performClick();
		// The flash button stays disabled until the baby answers 6.
		assertFalse("waits for the baby", screen.mBtnFlash.isEnabled());
		waitFor(() -> baby.events.contains("1/0"));
		baby.sendMessage(6, 0, "");
		waitFor(screen.mBtnFlash::isEnabled);
		assertTrue(screen.mBtnFlash.isChecked());

		// Rotate and camera switch are sent on to the baby as 47 and 48.
		screen.findViewById(R.id.btnRotarVideo).performClick();
		screen.findViewById(R.id.btnAlternarCameraVideo).performClick();
		waitFor(() -> baby.events.contains("47/0") && baby.events.contains("48/0"));
		assertTrue(baby.events.contains("47/0") && baby.events.contains("48/0"));

		screen.mBtnMute.performClick();
		assertTrue(screen.mBtnMute.isChecked());
		// Mute acts on local playback only.
		assertTrue("playback muted", unit.service.conversation.isMuted());

		// Talking starts on a tap and stops on the next one; the fake audio source's data reaches
		// the baby Peer.
		tap(screen.mBtnParlar);
		waitFor(screen.mBtnParlar::isChecked);
		assertTrue("talking", unit.service.isOutgoing());
		waitFor(() -> baby.audioBytes > 0);
		assertTrue("voice reaches the baby", baby.audioBytes > 0);
		tap(screen.mBtnParlar);
		assertFalse(unit.service.isOutgoing());

		screen.mBtnReproduir.performClick();
		waitFor(() -> baby.events.contains("14/0"));
		// The baby answers the song request 14 with message 15 carrying a JSON list of paths. The
		// dialog shows "Arri" first, so item 1 is "Son", and its full path goes back with 16.
		baby.sendMessage(15, 0, "[\"/musica/Son.mp3\",\"/musica/Arri.ogg\"]");
		waitFor(() -> screen.mDlgLlistaCancons != null);
		AlertDialog songs = (AlertDialog) screen.mDlgLlistaCancons;
		assertEquals("Arri", songs.getListView().getAdapter().getItem(0));
		shadowOf(songs).clickOnItem(1);
		waitFor(() -> baby.texts.contains("/musica/Son.mp3"));
		assertTrue("song asked", baby.events.contains("16/0"));
		// The baby confirms with 16, and the banner shows the song name while the play button
		// stays checked.
		baby.sendMessage(16, 0, "/musica/Son.mp3");
		waitFor(() -> text(screen, R.id.etqBannerVideo).contains("Son"));
		assertEquals(unit.app.getString(R.string.bannerReproduint, "Son"), text(screen, R.id.etqBannerVideo));
		assertTrue(screen.mBtnReproduir.isChecked());
	}

	@Test
	public void backAndTheBabyClosingEndTheVideo() throws Exception {
		BMVideoWalkieTalkie screen = openVideo();
		screen.onBackPressed();
		waitFor(() -> baby.events.contains("40/0"));
		assertTrue("baby told", baby.events.contains("40/0"));
		assertTrue(screen.isFinishing());
		// Back sends 40/0 to the baby and returns the service to state 0.
		assertEquals(0, unit.service.getServiceState());

		BMVideoWalkieTalkie second = openVideo();
		// A close from the baby finishes the second screen; the cleared events show nothing sent
		// back.
		baby.sendMessage(40, 0, "");
		waitFor(second::isFinishing);
		assertTrue(second.isFinishing());
		assertFalse("nothing sent back", baby.events.contains("40/0"));
	}

	@Test
	public void severalConnectionsWarnAndTheSwitchDisconnects() throws Exception {
		BMVideoWalkieTalkie screen = openVideo();
		// Two active connections with notification on raise the warning dialog; its positive
		// button closes the video.
		baby.sendMessage(52, 0, "{\"CONN_ACTIVES\":2,\"NOTIFICACIO\":true}");
		String text = unit.app.getString(R.string.dlg_Desc_Alerta_NovaConnexioNado);
		waitFor(() -> shown(text) != null);
		AlertDialog warning = shown(text);
		assertNotNull("warning shown", warning);
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());

		BMVideoWalkieTalkie second = openVideo();
		// Turning the switch off finishes the screen and takes the link down to state 0.
		WalkieUnit.slide(second.mSelectorNadoVOnOff, false);
		assertTrue(second.isFinishing());
		waitFor(() -> unit.service.getLinkState() == 0);
		assertEquals("disconnected", 0, unit.service.getLinkState());
	}

	@Test
	public void batteryAndDemoTimeShowAndTheIntegrityCheckEndsTheVideo() throws Exception {
		BMVideoWalkieTalkie screen = openVideo();
		// The battery level in the second argument appears as "45 %".
		baby.sendMessage(4, 45, "false");
		waitFor(() -> text(screen, R.id.etqTpcNivellBateriaNadoVideo).equals("45 %"));
		assertEquals("45 %", text(screen, R.id.etqTpcNivellBateriaNadoVideo));
		assertEquals(View.VISIBLE, screen.tempsDemoLabel.getVisibility());
		// The demo countdown must read between 10:00 and 14:59.
		waitFor(() -> text(screen, R.id.etqTempsDemoVideoTalkie).matches(".*1[0-4]:[0-5][0-9]"));
		assertTrue(text(screen, R.id.etqTempsDemoVideoTalkie), text(screen, R.id.etqTempsDemoVideoTalkie).matches(".*1[0-4]:[0-5][0-9]"));

		// the integrity check fails on this build: woken now, it ends the video and shows the warning
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Interrupting each VerificationThread wakes it early.
			if (thread instanceof VerificationThread) thread.interrupt();
		}
		Intent[] warning = new Intent[1];
		// The failed check starts FiAnormal and finishes the video screen.
		waitFor(() -> (warning[0] = shadowOf(unit.app).getNextStartedActivity()) != null
				&& warning[0].getComponent().getClassName().equals(FiAnormal.class.getName()));
		assertEquals(FiAnormal.class.getName(), warning[0].getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void orientationChangeRestartsTheStreamView() throws Exception {
		BMVideoWalkieTalkie screen = openVideo();
		Object firstView = screen.mjpegView;
		Configuration landscape = new Configuration(unit.app.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The same screen object gets a new MJPEGView, whose stream resumes at the 176-pixel width
		// of low quality.
		video.configurationChange(landscape);
		assertFalse(screen.isFinishing());
		assertNotSame(firstView, screen.mjpegView);
		assertNotNull(screen.mjpegView);
		streamUntil(() -> screen.progressBar.getVisibility() == View.GONE);
		assertEquals(View.GONE, screen.progressBar.getVisibility());
		assertEquals(176, frameShown(screen).getWidth());
	}
}
