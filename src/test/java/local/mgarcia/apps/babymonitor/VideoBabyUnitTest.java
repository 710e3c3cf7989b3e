package local.mgarcia.apps.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import local.mgarcia.apps.conversa.Channel;
import local.mgarcia.apps.conversa.Conversation;
import local.mgarcia.apps.conversa.ConversationListener;
import local.mgarcia.apps.conversa.Device;
import local.mgarcia.apps.mjpeg.MjpegInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The baby's unit in video mode: its real service and video screen, with the camera, serving
 * MJPEG on 127.0.0.1:9085. The parents' unit is a bare conversation and a stream reader.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoBabyUnitTest {

	/** Records the messages the parents' unit gets, as "type/arg". */
	static final class Heard implements ConversationListener {
		final List<String> events = new CopyOnWriteArrayList<>();
		volatile int state;

		@Override public void onMessage(int state, String address) { this.state = state; }
		@Override public void onEvent(int type, int arg, String message, int connId) { events.add(type + "/" + arg); }
		@Override public void onActiveChanged(boolean active) {}
		@Override public void onSignal(int id, int count) {}
		@Override public void onProgress(int id, int count) {}
		@Override public void onAudio(byte[] buffer, int length, int connId) {}
		@Override public void onStart() {}
		@Override public void onClose() {}
		@Override public void onStop() {}
		@Override public void startAccepting() {}
		@Override public void stopAccepting() {}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final byte[] nv21 = new byte[320 * 240 * 3 / 2];
	private final Heard parentsHeard = new Heard();
	private final ExecutorService reader = Executors.newSingleThreadExecutor();
	private ServiceController<ServeiWalkieTalkie> serviceController;
	private ServeiWalkieTalkie service;
	private Conversation parents;
	private ActivityController<BMVideoWalkieTalkie> video;
	private MjpegInputStream stream;

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void linkBabyAndParents() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(1, front);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);

		serviceController = Robolectric.buildService(ServeiWalkieTalkie.class).create().startCommand(0, 1);
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServeiWalkieTalkie.class), service.onBind(null));
		service.startSession(ServeiWalkieTalkie.canalWifi);

		parents = new Conversation(app, new Device(), parentsHeard, 1, true, Channel.CANAL_WIFI);
		for (int attempt = 0; attempt < 10 && parents.getState() != 3; attempt++) {
			parents.connectToHost("127.0.0.1");
			waitFor(() -> parents.getState() == 3 || parents.getState() == 0);
		}
		waitFor(() -> service.getLinkState() == 3);
		assertEquals(3, service.getLinkState());
	}

	@After
	public void tearDown() throws Exception {
		reader.shutdownNow();
		if (stream != null) stream.close();
		if (video != null) video.get().releaseCamera();
		parents.close();
		serviceController.destroy();
		ShadowCamera.clearCameraInfo();
	}

	/** The parents ask for video: the service opens the video screen, whose camera and server start. */
	private BMVideoWalkieTalkie openVideo() throws Exception {
		parents.sendMessage(37, 0, "");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(BMVideoWalkieTalkie.class.getName(), started.getComponent().getClassName());
		video = Robolectric.buildActivity(BMVideoWalkieTalkie.class, started).create();
		BMVideoWalkieTalkie screen = video.get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(screen.surfaceview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 240, 320);
		}
		video.start().resume();
		waitFor(() -> screen.server != null && !screen.server.isStopped() && screen.mCamera != null
				&& shadowOf(screen.mCamera).isPreviewing());
		assertFalse("server listening", screen.server.isStopped());
		return screen;
	}

	/** Camera frames every 250 ms until the condition holds (at most 10 s). */
	private void streamUntil(BMVideoWalkieTalkie screen, BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 40 && !condition.getAsBoolean(); i++) {
			shadowOf(screen.mCamera).invokePreviewCallback(nv21);
			Thread.sleep(250);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private Bitmap readFrame(BMVideoWalkieTalkie screen, String quality) throws Exception {
		stream = MjpegInputStream.connect("http://127.0.0.1:9085?qualitat=" + quality);
		Future<Bitmap> frame = reader.submit(stream::readFrame);
		streamUntil(screen, frame::isDone);
		return frame.get();
	}

	@Test
	public void videoRequestStartsCameraAndServerAndAnswersReady() throws Exception {
		BMVideoWalkieTalkie screen = openVideo();
		assertEquals(ServeiWalkieTalkie.modeListener, BMVideoWalkieTalkie.mode);

		streamUntil(screen, () -> parentsHeard.events.contains("38/0"));
		assertTrue("video ready sent", parentsHeard.events.contains("38/0"));
		assertEquals(2, service.getServiceState());

		// low quality: 176x144, turned a quarter for portrait
		Bitmap frame = readFrame(screen, "B");
		assertEquals(144, frame.getWidth());
		assertEquals(176, frame.getHeight());
		assertEquals("answered once", 1, parentsHeard.events.stream().filter("38/0"::equals).count());
	}

	@Test
	public void parentsControlsReachTheCameraAndAnswer() throws Exception {
		BMVideoWalkieTalkie screen = openVideo();
		streamUntil(screen, () -> parentsHeard.events.contains("38/0"));

		parents.sendMessage(1, 0, "");
		waitFor(() -> parentsHeard.events.contains("6/0"));
		assertEquals("torch", Camera.Parameters.FLASH_MODE_TORCH, screen.mCamera.getParameters().getFlashMode());

		parents.sendMessage(2, 0, "");
		waitFor(() -> parentsHeard.events.contains("7/0"));
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, screen.mCamera.getParameters().getFlashMode());

		parents.sendMessage(47, 0, "");
		waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app)
				.getInt("angleRotacioInicial_CameraPosteriorServida_portrait", 90) == 180);
		assertEquals(180, PreferenceManager.getDefaultSharedPreferences(app)
				.getInt("angleRotacioInicial_CameraPosteriorServida_portrait", 90));

		Camera backCamera = screen.mCamera;
		parents.sendMessage(48, 0, "");
		waitFor(() -> screen.mCamera != null && screen.mCamera != backCamera && shadowOf(screen.mCamera).isPreviewing());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("cameraVideoSeleccionada", 0));
		assertNotNull(readFrame(screen, "M"));
	}

	@Test
	public void closedByTheParentsStopsServerWithoutAnsweringBack() throws Exception {
		BMVideoWalkieTalkie screen = openVideo();
		streamUntil(screen, () -> parentsHeard.events.contains("38/0"));

		Camera camera = screen.mCamera;
		parents.sendMessage(40, 0, "");
		waitFor(screen::isFinishing);
		assertTrue(screen.isFinishing());
		assertTrue(shadowOf(camera).isReleased());
		assertFalse("no 40 back", parentsHeard.events.contains("40/0"));
		assertRefused();
	}

	@Test
	public void backOnTheBabyClosesAndTellsTheParents() throws Exception {
		BMVideoWalkieTalkie screen = openVideo();
		streamUntil(screen, () -> parentsHeard.events.contains("38/0"));

		screen.onBackPressed();
		waitFor(() -> parentsHeard.events.contains("40/0"));
		assertTrue(parentsHeard.events.contains("40/0"));
		assertTrue(screen.isFinishing());
		assertEquals(0, service.getServiceState());
		assertRefused();
	}

	@Test
	public void closeBroadcastAndLinkLossCloseTheVideo() throws Exception {
		BMVideoWalkieTalkie screen = openVideo();
		service.closeVideoActivity(true);
		waitFor(screen::isFinishing);
		assertTrue("closed by the broadcast", screen.isFinishing());
		assertFalse(parentsHeard.events.contains("40/0"));
		video = null;

		BMVideoWalkieTalkie second = openVideo();
		parents.close();
		waitFor(second::isFinishing);
		assertTrue("closed when the link dropped", second.isFinishing());
		assertRefused();
	}

	@Test
	public void orientationChangeRestartsTheServer() throws Exception {
		BMVideoWalkieTalkie screen = openVideo();
		streamUntil(screen, () -> parentsHeard.events.contains("38/0"));
		Object firstServer = screen.server;

		Configuration landscape = new Configuration(app.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		video.configurationChange(landscape);
		assertFalse(screen.isFinishing());
		waitFor(() -> screen.server != null && !screen.server.isStopped() && screen.mCamera != null
				&& shadowOf(screen.mCamera).isPreviewing());
		assertNotSame(firstServer, screen.server);
		assertNotNull(readFrame(screen, "M"));
	}

	private static void assertRefused() {
		try (Socket socket = new Socket("127.0.0.1", 9085)) {
			throw new AssertionError("server still accepting");
		} catch (java.io.IOException expected) {
		}
	}
}
