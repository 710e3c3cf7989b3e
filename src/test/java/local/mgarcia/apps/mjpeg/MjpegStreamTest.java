/*
 * Exercises a real MjpegServer over a loopback socket, read by one of three consumers: a bare HTTP
 * client, an MJPEGView, or an MjpegInputStream. Frames go in through processFrame, and each test
 * loops with short sleeps until the counters it waits for change. The server's listener callbacks
 * update the counters on the main looper, so a test only sees them after idle() runs the queued
 * tasks. Each test starts its own server, and stopAll closes whichever of view, client and server
 * that test created.
 */
package local.mgarcia.apps.mjpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

/** The MJPEG server on its fixed port 9085 and its readers, over 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MjpegStreamTest {

	/**
	 * An empty NV21 frame at 320x240: 76800 luma bytes plus 38400 interleaved chroma bytes, 115200
	 * in all.
	 */
	private final byte[] nv21 = new byte[320 * 240 * 3 / 2];
	/**
	 * Written by the listener callbacks on the main looper and read by the test thread after
	 * idle(); they start at zero in each test.
	 */
	private int decoderStarts, frameRefreshes, streamStarts;
	private MjpegServer server;
	private MJPEGView view;
	private Socket client;

	/**
	 * frameRefreshes counts the frames the server reports through onDecoderRefresh, and the
	 * rate-limit test reads it as the number of frames accepted.
	 */
	private final StreamListener serverListener = new StreamListener() {
		public void onDecoderStart() { decoderStarts++; }
		public void onDecoderStop() {}
		public void onDecoderRefresh() { frameRefreshes++; }
		public void onDecoderFullscreen() {}
	};

	/**
	 * Each field stays null unless the test created it, hence the checks.
	 */
	@After
	public void stopAll() throws Exception {
		if (view != null) {
			view.stopStreaming();
		}
		if (client != null) {
			client.close();
		}
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Drains the main looper, so the server's posted callbacks and clientCount changes become
	 * visible.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 50 times at 100 ms, about 5 s, and requires onDecoderStart exactly once.
	 */
	private void startServer() throws Exception {
		server = new MjpegServer(serverListener);
		server.start();
		for (int i = 0; i < 50 && decoderStarts == 0; i++) {
			Thread.sleep(100);
			idle();
		}
		assertEquals("server bound", 1, decoderStarts);
	}

	/** Connects as a bare HTTP client and reads the stream's HTTP header. */
	private InputStream connectClient(String quality) throws Exception {
		return connectClientWith("qualitat=" + quality);
	}

	/**
	 * Sends a bare HTTP/1.0 GET with the given query and consumes only the response header. The 6
	 * s socket timeout turns a silent server into a failure instead of a hang. The 200 ms pause
	 * gives the server time to register the client before the caller checks clientCount.
	 */
	private InputStream connectClientWith(String query) throws Exception {
		client = new Socket("127.0.0.1", 9085);
		client.setSoTimeout(6000);
		OutputStream out = client.getOutputStream();
		out.write(("GET /?" + query + " HTTP/1.0\r\n\r\n").getBytes());
		out.flush();
		InputStream in = client.getInputStream();
		StringBuilder header = new StringBuilder();
		// Reads one byte at a time so nothing past the blank line is consumed, leaving the first
		// multipart part in the stream.
		while (!header.toString().endsWith("\r\n\r\n")) {
			int c = in.read();
			assertTrue("header complete", c != -1);
			header.append((char) c);
		}
		assertTrue(header.toString().contains("multipart/x-mixed-replace"));
		Thread.sleep(200);
		return in;
	}

	@Test
	public void cameraFramesReachTheViewer() throws Exception {
		// The fake surface holder never fires its callbacks on its own, so they are called here to
		// give the view a 480x640 surface. Frames are then pushed every 250 ms, up to 40 times
		// (about 10 s), until onStreamStart has fired three times.
		startServer();
		view = new MJPEGView(RuntimeEnvironment.getApplication(), null, new ViewListener() {
			public void onStreamStart() { streamStarts++; }
			public void onStreamStop() {}
		});
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 480, 640);
		}
		view.setSource("http://127.0.0.1:9085?qualitat=M");

		for (int i = 0; i < 40 && streamStarts < 3; i++) {
			server.processFrame(nv21);
			Thread.sleep(250);
			idle();
		}
		assertTrue("frames shown: " + streamStarts, streamStarts >= 3);
		assertEquals(320, view.frame.getWidth());
		assertEquals(240, view.frame.getHeight());
		assertEquals(Integer.valueOf(1), server.clientCount);
	}

	@Test
	public void lowQualityClientGetsAtMostTwoFramesASecond() throws Exception {
		startServer();
		InputStream in = connectClient("B");

		server.processFrame(nv21);
		Thread.sleep(250);
		server.processFrame(nv21);
		idle();
		assertEquals("second frame within 500 ms dropped", 1, frameRefreshes);

		Thread.sleep(350);
		server.processFrame(nv21);
		idle();
		assertEquals(2, frameRefreshes);

		// Reading until a JPEG part header shows that an accepted frame was actually written; if
		// none arrives, the socket timeout fails the read after 6 s.
		StringBuilder part = new StringBuilder();
		while (!part.toString().contains("Content-type: image/jpeg")) {
			part.append((char) in.read());
		}
	}

	@Test
	public void clientWithoutFramesForTwoSecondsIsDropped() throws Exception {
		startServer();
		InputStream in = connectClient("M");
		idle();
		assertEquals(Integer.valueOf(1), server.clientCount);
		// The value held in the clients map is the client's sending thread, taken now so that it
		// can still be joined after the drop.
		Thread sender = (Thread) server.clients.values().iterator().next();

		long start = System.currentTimeMillis();
		// Blocks until the server closes the socket; the 1500 to 4500 ms window allows for timing
		// slack around the 2 s limit.
		assertEquals("server closed the connection", -1, in.read());
		long waited = System.currentTimeMillis() - start;
		assertTrue("dropped after " + waited + " ms", waited >= 1500 && waited < 4500);
		// The server thread posts the drop to the main looper after it closes the socket.
		for (int i = 0; i < 100 && server.clientCount != 0; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(Integer.valueOf(0), server.clientCount);
		sender.join(1000);
		assertTrue("sending thread ended", !sender.isAlive());
	}

	@Test
	public void clientLeavingBeforeItsRequestIsReleased() throws Exception {
		startServer();
		new Socket("127.0.0.1", 9085).close();
		// The clients map fills on the server side without the looper, so this wait needs no idle;
		// clientCount does.
		for (int i = 0; i < 50 && server.clients.isEmpty(); i++) {
			Thread.sleep(20);
		}
		assertEquals("accepted", 1, server.clients.size());
		for (int i = 0; i < 50 && server.clientCount != 0; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(Integer.valueOf(0), server.clientCount);
	}

	@Test
	public void requestWithoutQualityGetsTheStream() throws Exception {
		startServer();
		connectClientWith("x=1");
		idle();
		assertEquals(Integer.valueOf(1), server.clientCount);
	}

	@Test
	public void unturnedLargerFrameIsScaledToTheQualitysWidthAndHeight() throws Exception {
		startServer();
		server.setResolution(Resolution.ALTA);
		// With ALTA the frames are 640x480 NV21, 460800 bytes, and quality M must still yield
		// 320x240. readFrame blocks, so it runs on its own thread through a FutureTask while this
		// thread keeps feeding frames.
		MjpegInputStream stream = MjpegInputStream.connect("http://127.0.0.1:9085?qualitat=M");
		FutureTask<Bitmap> frame = new FutureTask<Bitmap>(stream::readFrame);
		new Thread(frame).start();
		for (int i = 0; i < 40 && !frame.isDone(); i++) {
			server.processFrame(new byte[640 * 480 * 3 / 2]);
			Thread.sleep(250);
			idle();
		}
		Bitmap shown = frame.get(1, TimeUnit.SECONDS);
		stream.close();
		assertEquals(320, shown.getWidth());
		assertEquals(240, shown.getHeight());
	}

	@Test
	public void sourceSetAgainAfterStopKeepsOneReader() throws Exception {
		startServer();
		view = new MJPEGView(RuntimeEnvironment.getApplication(), null, new ViewListener() {
			public void onStreamStart() { streamStarts++; }
			public void onStreamStop() {}
		});
		view.setSource("http://127.0.0.1:9085?qualitat=M");
		for (int i = 0; i < 40 && streamStarts < 2; i++) {
			server.processFrame(nv21);
			Thread.sleep(250);
			idle();
		}
		// The first reader is kept so its thread can be checked after stopStreaming and the second
		// setSource; about 3 s of frames give it time to end.
		FrameReaderThread first = view.streamer;
		view.stopStreaming();
		view.setSource("http://127.0.0.1:9085?qualitat=M");
		for (int i = 0; i < 12; i++) {
			server.processFrame(nv21);
			Thread.sleep(250);
			idle();
		}
		assertTrue("first reader ended", !first.isAlive());
	}
}
