/*
 * Runs the baby's unit in video mode against a parents' side made of a Peer and a stream reader.
 * Setup registers a back camera as id 0 and a front one as id 1, with flash, grants audio, writes
 * defaults, opens the service as listener and connects the parents' Peer. openVideo sends the
 * parents' request and builds the video screen from the intent the service started, because
 * Robolectric does not launch it. It then reports the fake surface and waits until camera and
 * server run. Frames enter through invokePreviewCallback, and readFrame pulls one MJPEG frame on
 * the reader thread while streamUntil keeps feeding. Teardown closes the stream, releases the
 * camera, stops the unit and clears the static camera info.
 */
package local.mgarcia.apps.babymonitor;

import static local.mgarcia.apps.babymonitor.WalkieUnit.idle;
import static local.mgarcia.apps.babymonitor.WalkieUnit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import local.mgarcia.apps.babymonitor.WalkieUnit.Peer;
import local.mgarcia.apps.babymonitor.demo.R;
import local.mgarcia.apps.mjpeg.MjpegInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The baby's unit in video mode as its user runs it: the walkie screen waiting with its service,
 * then the video screen with the camera, serving MJPEG on 127.0.0.1:9085 (fixed). The parents'
 * unit is a bare conversation and a stream reader. The integrity check ends each session 11 s
 * after it starts, so each test stays within that.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoBabyUnitTest {
	/**
	 * Shared harness: the Wi-Fi state, preferences, service and walkie screen for this unit.
	 */
	private final WalkieUnit unit = new WalkieUnit();
	private final Application app = unit.app;
	/**
	 * One NV21 preview frame of 320x240: 76800 luma bytes plus 38400 interleaved chroma bytes,
	 * 115200 in all.
	 */
	private final byte[] nv21 = new byte[320 * 240 * 3 / 2];
	/**
	 * A single extra thread, so readFrame can block on the socket while the test thread keeps
	 * feeding camera frames.
	 */
	private final ExecutorService reader = Executors.newSingleThreadExecutor();
	private ServeiWalkieTalkie service;
	private Peer parents;
	private ActivityController<BMVideoWalkieTalkie> video;
	private MjpegInputStream stream;

	@Before
	public void linkBabyAndParents() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// The ids matter: after the camera switch the test expects camera 1, the front one, to be
		// the last opened.
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		// Declares a flash unit so the torch messages have a camera feature to act on.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// The first screens built in a JVM take seconds: that cost is paid before the session starts.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(R.layout.bm_videowalkietalkie);
		PreferenceManager.setDefaultValues(app, R.xml.preferencies, false);

		unit.wifiOn().preference("tipusConnexioWalkieTalkie", true).open(ServeiWalkieTalkie.modeListener).babyWaits();
		service = unit.service;
		parents = unit.parentsConnect();
		// The link must have reached state 3 before any test runs.
		assertEquals(3, service.getLinkState());
	}

	@After
	public void tearDown() throws Exception {
		// shutdownNow interrupts a readFrame still blocked, and closing the stream frees its
		// connection before the unit stops.
		reader.shutdownNow();
		if (stream != null) stream.close();
		// Only when a video screen was built; its camera stays open until released here.
		if (video != null) video.get().releaseCamera();
		unit.stop();
		// The camera info is static, so it is cleared for the next test's addCameraInfo.
		ShadowCamera.clearCameraInfo();
		idle();
	}

	/** The preview surface reports that it changed (Robolectric gives it no Surface object). */
	private static void surfaceChanged(BMVideoWalkieTalkie screen) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(screen.surfaceview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			// Each callback gets created and then changed with width 240 and height 320, a
			// portrait surface.
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 240, 320);
		}
	}

	/** The video screen the service started. */
	private Intent videoStarted() throws InterruptedException {
		// A one-slot array lets the lambda keep the intent it found. Each poll consumes one
		// started intent, so intents started before the video screen are skipped.
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
				&& started[0].getComponent().getClassName().equals(BMVideoWalkieTalkie.class.getName()));
		assertEquals(BMVideoWalkieTalkie.class.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	private static BooleanSupplier streaming(BMVideoWalkieTalkie screen) {
		// Streaming means the server exists and is not stopped, and a camera is open and
		// previewing.
		return () -> screen.server != null && !screen.server.isStopped() && screen.mCamera != null
				&& shadowOf(screen.mCamera).isPreviewing();
	}

	/** The parents ask for video: the service opens the video screen, whose camera and server start. */
	private BMVideoWalkieTalkie openVideo() throws Exception {
		parents.sendMessage(37, 0, "");
		// Built from the service's intent but only created: the surface is reported before start
		// and resume.
		video = Robolectric.buildActivity(BMVideoWalkieTalkie.class, videoStarted()).create();
		BMVideoWalkieTalkie screen = video.get();
		surfaceChanged(screen);
		video.start().resume();
		waitFor(streaming(screen));
		assertTrue("camera and server started", streaming(screen).getAsBoolean());
		return screen;
	}

	/** Camera frames every 250 ms until the condition holds (at most 10 s). */
	private void streamUntil(BMVideoWalkieTalkie screen, BooleanSupplier condition) throws Exception {
		// At most 40 rounds of 250 ms, 10 s in all, with the main looper run after each frame.
		for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
			shadowOf(screen.mCamera).invokePreviewCallback(nv21);
			Thread.sleep(250);
			idle();
		}
	}

	/** Reads one frame as the parents' screen does, asking for the given quality. */
	private Bitmap readFrame(BMVideoWalkieTalkie screen, String quality) throws Exception {
		// The qualitat parameter picks the frame size the server sends back.
		stream = MjpegInputStream.connect("http://127.0.0.1:9085?qualitat=" + quality);
		Future<Bitmap> frame = reader.submit(stream::readFrame);
		streamUntil(screen, frame::isDone);
		// The frame is done by now unless streamUntil ran out of rounds; the 1 s bound keeps a
		// stalled read from hanging.
		return frame.get(1, TimeUnit.SECONDS);
	}

	/**
	 * The port is free once the server's accept thread has woken: closing a server socket that a
	 * thread is blocked on in accept() frees the port only when that thread returns (at most 2 s).
	 */
	private static void assertRefused() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			// A connection still accepted is closed and retried after 50 ms. The first IOException
			// means the port refuses, and the check passes.
			try (Socket socket = new Socket("127.0.0.1", 9085)) {
				Thread.sleep(50);
			} catch (java.io.IOException expected) {
				return;
			}
		}
		throw new AssertionError("server still accepting");
	}

	@Test
	public void videoRequestStartsCameraAndServerAndAnswersReady() throws Exception {
		BMVideoWalkieTalkie screen = openVideo();
		assertEquals(ServeiWalkieTalkie.modeListener, BMVideoWalkieTalkie.mode);

		// Frames are fed until the parents' side receives 38/0, the video-ready answer.
		streamUntil(screen, () -> parents.events.contains("38/0"));
		assertTrue("video ready sent", parents.events.contains("38/0"));
		// While the video runs, the service reports state 2.
		assertEquals(2, service.getServiceState());

		// low quality: 176x144, turned a quarter for portrait
		Bitmap frame = readFrame(screen, "B");
		assertEquals(144, frame.getWidth());
		assertEquals(176, frame.getHeight());
		// Reading the stream must not send a second ready answer.
		assertEquals("answered once", 1, parents.events.stream().filter("38/0"::equals).count());
	}

	@Test
	public void busyPortClosesVideoAndTellsParents() throws Exception {
		// Holding port 9085 makes the video server fail to start, so the screen closes and reports
		// 40/0 instead of ready.
		try (ServerSocket taken = new ServerSocket(9085)) {
			parents.sendMessage(37, 0, "");
			video = Robolectric.buildActivity(BMVideoWalkieTalkie.class, videoStarted()).create();
			surfaceChanged(video.get());
			video.start().resume();
			waitFor(() -> parents.events.contains("40/0"));
		}
		assertTrue(video.get().isFinishing());
		assertTrue(parents.events.contains("40/0"));
		assertFalse(parents.events.contains("38/0"));
		// After the failed start the service is back in state 0.
		assertEquals(0, service.getServiceState());
	}

	@Test
	public void parentsControlsReachTheCameraAndAnswer() throws Exception {
		BMVideoWalkieTalkie screen = openVideo();
		streamUntil(screen, () -> parents.events.contains("38/0"));

		// Message 1 is answered with 6/0 and turns the torch on; message 2 is answered with 7/0
		// and turns it off.
		parents.sendMessage(1, 0, "");
		waitFor(() -> parents.events.contains("6/0"));
		assertEquals("torch", Camera.Parameters.FLASH_MODE_TORCH, screen.mCamera.getParameters().getFlashMode());
		parents.sendMessage(2, 0, "");
		waitFor(() -> parents.events.contains("7/0"));
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, screen.mCamera.getParameters().getFlashMode());

		String servedAngle = "angleRotacioInicial_CameraPosteriorServida_portrait";
		parents.sendMessage(47, 0, "");
		// After message 47 the stored portrait angle of the served back camera goes from its
		// default of 90 to 180.
		waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getInt(servedAngle, 90) == 180);
		assertEquals(180, PreferenceManager.getDefaultSharedPreferences(app).getInt(servedAngle, 90));

		parents.sendMessage(48, 0, "");
		// Message 48 releases the camera but keeps the server running. The surface is reported and
		// startCamera is called by hand to reopen it.
		waitFor(() -> screen.mCamera == null && screen.server != null && !screen.server.isStopped());
		surfaceChanged(screen);
		screen.startCamera();
		waitFor(streaming(screen));
		assertEquals("front camera", 1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("cameraVideoSeleccionada", 0));
		// Quality M is 240 pixels wide on this portrait screen, compared with 144 for quality B.
		assertEquals(240, readFrame(screen, "M").getWidth());
	}

	@Test
	public void closedByTheParentsStopsServerWithoutAnsweringBack() throws Exception {
		BMVideoWalkieTalkie screen = openVideo();
		streamUntil(screen, () -> parents.events.contains("38/0"));
		// Kept because the screen's own reference may be cleared when it closes.
		Camera camera = screen.mCamera;

		// A close from the parents finishes the screen, releases the camera and frees the port,
		// with no 40/0 sent back.
		parents.sendMessage(40, 0, "");
		waitFor(screen::isFinishing);
		assertTrue(screen.isFinishing());
		assertTrue(shadowOf(camera).isReleased());
		assertFalse("no 40 back", parents.events.contains("40/0"));
		assertRefused();
	}

	@Test
	public void backOnTheBabyClosesAndTellsTheParents() throws Exception {
		BMVideoWalkieTalkie screen = openVideo();
		streamUntil(screen, () -> parents.events.contains("38/0"));

		screen.onBackPressed();
		waitFor(() -> parents.events.contains("40/0"));
		assertTrue(parents.events.contains("40/0"));
		assertTrue(screen.isFinishing());
		// Closing from the baby's side sends 40/0 and returns the service to state 0.
		assertEquals(0, service.getServiceState());
		assertRefused();
	}

	@Test
	public void closeBroadcastAndLinkLossCloseTheVideo() throws Exception {
		BMVideoWalkieTalkie screen = openVideo();
		// The close broadcast path with true: the screen finishes without sending 40/0.
		service.closeVideoActivity(true);
		waitFor(screen::isFinishing);
		assertTrue("closed by the broadcast", screen.isFinishing());
		assertFalse("the other end closed first: no 40", parents.events.contains("40/0"));
		assertRefused();

		BMVideoWalkieTalkie second = openVideo();
		// Dropping the parents' connection also finishes the second video screen and frees the
		// port.
		parents.close();
		waitFor(second::isFinishing);
		assertTrue("closed when the link dropped", second.isFinishing());
		assertRefused();
	}

	@Test
	public void orientationChangeRestartsViewAndServer() throws Exception {
		BMVideoWalkieTalkie screen = openVideo();
		streamUntil(screen, () -> parents.events.contains("38/0"));
		// Kept to show afterwards that the same screen object built a new server and surface view.
		Object firstServer = screen.server;
		Object firstView = screen.surfaceview;

		Configuration landscape = new Configuration(app.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The screen handles the change itself and is not finishing, but it replaces its view and
		// server. The camera is then restarted by hand on the new surface.
		video.configurationChange(landscape);
		assertFalse(screen.isFinishing());
		assertNotSame(firstView, screen.surfaceview);
		assertNotSame(firstServer, screen.server);
		surfaceChanged(screen);
		screen.startCamera();
		waitFor(streaming(screen));
		assertEquals(240, readFrame(screen, "M").getWidth());
	}
}
