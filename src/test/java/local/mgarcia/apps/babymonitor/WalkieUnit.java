package local.mgarcia.apps.babymonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import local.mgarcia.apps.conversa.Channel;
import local.mgarcia.apps.conversa.ConnectionManager;
import local.mgarcia.apps.conversa.ConnectionManager2;
import local.mgarcia.apps.conversa.Conversation;
import local.mgarcia.apps.conversa.ConversationListener;
import local.mgarcia.apps.conversa.Device;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * One walkie-talkie unit as a user runs it: the real screen bound to the real service. Its peer,
 * where a test needs one, is a bare conversation over 127.0.0.1 (ports 9081/9082), and stop()
 * stops all that the unit and its peer started.
 */
final class WalkieUnit {

	/** The far unit: a bare conversation that records what it gets, as "type/arg" and its text. */
	static final class Peer extends Conversation {
		/**
		 * Listener callbacks come from connection threads while the test thread reads, hence the
		 * thread-safe lists and the volatile count.
		 */
		final List<String> events = new CopyOnWriteArrayList<>();
		final List<String> texts = new CopyOnWriteArrayList<>();
		volatile int audioBytes;

		Peer(Context context, int role, Recorder recorder) {
			super(context, new Device(), recorder, role, true, Channel.CANAL_WIFI);
			// The recorder exists before the peer because the superclass constructor takes it.
			// Events arriving before this line would find peer null.
			recorder.peer = this;
		}

		/** The link drops as when the unit goes out of range: the sockets close with no close notice. */
		void vanish() {
			for (Object connection : connections.values()) {
				((ConnectionManager) connection).onStatus(((ConnectionManager) connection).getConnectionId());
			}
		}
	}

	/** The peer's listener (it is handed to the conversation before the peer exists). */
	static final class Recorder implements ConversationListener {
		Peer peer;

		@Override public void onEvent(int type, int arg, String message, int connId) { peer.texts.add(message); peer.events.add(type + "/" + arg); }
		@Override public void onAudio(byte[] buffer, int length, int connId) { peer.audioBytes += length; }
		@Override public void onActiveChanged(boolean active) {}
		@Override public void onSignal(int id, int count) {}
		@Override public void onProgress(int id, int count) {}
		@Override public void onStall() {}
		@Override public void onMessage(int state, String address) {}
		@Override public void onClose() {}
		@Override public void onStop() {}
		@Override public void onRecordingStarted() {}
		@Override public void onRecordingFailed() {}
	}

	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<ServeiWalkieTalkie> serviceController;
	ServeiWalkieTalkie service;
	ActivityController<BMWalkieTalkie> controller;
	BMWalkieTalkie screen;
	final List<Peer> peers = new CopyOnWriteArrayList<>();

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, at most 8 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 320 rounds of 25 ms give the 8 s bound. The last idle() runs what the final change
		// posted. A timeout does not throw, so callers assert afterwards.
		for (int i = 0; i < 320 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(25);
		}
		idle();
	}

	/** This machine is on a Wi-Fi network as 127.0.0.1. */
	WalkieUnit wifiOn() throws Exception {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setSSID("casa");
		shadowOf(wifi).setConnectionInfo(info);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connectivity must also report Wi-Fi connected, not only WifiManager.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		return this;
	}

	WalkieUnit preference(String key, Object value) {
		if (value instanceof Boolean) {
			// commit() writes at once, so the screen reads the value when opened. Any value that
			// is not a Boolean is cast to String and throws if it is neither.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
		} else {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
		}
		return this;
	}

	/** Opens the walkie screen in the given mode, as the menu does, with the service it binds. */
	WalkieUnit open(int mode) {
		return open(new Intent(app, BMWalkieTalkie.class).putExtra("MODE", mode));
	}

	WalkieUnit open(Intent intent) {
		// The service is created and started before the screen, and bindService returns this
		// instance's binder, so the screen binds to this service.
		serviceController = Robolectric.buildService(ServeiWalkieTalkie.class).create().startCommand(0, 1);
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServeiWalkieTalkie.class), service.onBind(null));
		// setup() runs create, start and resume, so the screen is ready when this returns.
		controller = Robolectric.buildActivity(BMWalkieTalkie.class, intent).setup();
		screen = controller.get();
		idle();
		return this;
	}

	/** Slides a switch from one end to the other, as a finger does. */
	static void slide(View view, boolean on) {
		swipe(view, on);
		idle();
	}

	/** The finger's moves of slide(), with the posted work left waiting. */
	static void swipe(View view, boolean on) {
		// 1 px in from each edge so the touches land inside the switch.
		float left = 1;
		float right = view.getWidth() - 1;
		long time = SystemClock.uptimeMillis();
		float from = on ? left : right;
		float to = on ? right : left;
		// Down, move and up at 0, 50 and 100 ms, all at mid-height.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, view.getHeight() / 2f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, to, view.getHeight() / 2f, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, to, view.getHeight() / 2f, 0));
	}

	/** The baby unit waits for parents: it slides its connect switch on. */
	WalkieUnit babyWaits() throws InterruptedException {
		slide(screen.connectSwitch, true);
		waitFor(() -> service.getLinkState() == 1);
		return this;
	}

	/** A parents' unit connects to the waiting baby unit (a few tries while its ports open). */
	Peer parentsConnect() throws InterruptedException {
		Peer parents = new Peer(app, 1, new Recorder());
		peers.add(parents);
		// At most 10 tries. Each one waits for state 3 or 0, and a new try follows unless the
		// state is 3.
		for (int attempt = 0; attempt < 10 && parents.getState() != 3; attempt++) {
			parents.connectToHost("127.0.0.1");
			waitFor(() -> parents.getState() == 3 || parents.getState() == 0);
		}
		// The peer's state alone is not enough: the service side must also reach link state 3.
		waitFor(() -> service.getLinkState() == 3);
		return parents;
	}

	/**
	 * Parents on a second phone of the network: its sockets come from another address of this
	 * machine, connected in ConnectThread's order (control, then data) and handed to the
	 * conversation on the connecting side, as ConnectThread hands them.
	 */
	Peer parentsConnectFrom(String address) throws Exception {
		Peer parents = new Peer(app, 1, new Recorder());
		peers.add(parents);
		Socket control = new Socket();
		// Binding to the given local address before connecting makes the unit see a different
		// source address. Port 0 takes any free port.
		control.bind(new InetSocketAddress(address, 0));
		// Control on 9082 first, then data on 9081.
		control.connect(new InetSocketAddress("127.0.0.1", 9082));
		Socket data = new Socket();
		data.bind(new InetSocketAddress(address, 0));
		data.connect(new InetSocketAddress("127.0.0.1", 9081));
		Field mode = ConnectionManager2.class.getDeclaredField("mode");
		mode.setAccessible(true);
		// Private field and method, reached by reflection, so the peer acts as the connecting
		// side.
		mode.setInt(parents, 2);
		Method connected = ConnectionManager2.class.getDeclaredMethod("onWifiConnected", Socket.class, Socket.class, String.class);
		connected.setAccessible(true);
		// Data socket before control socket, as the method's parameters take them.
		connected.invoke(parents, data, control, "127.0.0.1");
		waitFor(() -> parents.getState() == 3);
		return parents;
	}

	/** A bare baby unit waiting for parents on this machine. */
	Peer babyListens() {
		Peer baby = new Peer(app, 0, new Recorder());
		peers.add(baby);
		baby.start();
		return baby;
	}

	void stop() throws InterruptedException {
		// Peers close first, then the screen, then the service.
		for (Peer peer : peers) peer.close();
		if (controller != null) controller.pause().stop().destroy();
		if (serviceController != null) serviceController.destroy();
		// The integrity check of each conversation ends the session 11 s after it starts: it is
		// woken now, so that it does not end the next test's.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof VerificationThread) {
				thread.interrupt();
				// Waits at most 2 s for each thread, so a stuck one cannot hang teardown.
				thread.join(2000);
			}
		}
		// The audio source is cleared so that it does not carry over to the next test.
		ShadowAudioRecord.clearSource();
	}
}
