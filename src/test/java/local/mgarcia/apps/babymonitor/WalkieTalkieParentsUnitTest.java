/*
 * Drives the parents-side walkie service in sender mode against a bare baby peer that listens on
 * loopback before the screen opens. Tests connect by typing a PIN or an address into the dialog
 * the connect switch raises, or by an automatic search answered from a second loopback address.
 * They then check the messages the baby peer receives and how the screen, notifications and alerts
 * react to what it sends back. A fake microphone and a speaker listener, as on the baby side, make
 * audio measurable in both directions, and checks poll with waitFor because the service runs on
 * its own threads.
 */
package local.mgarcia.apps.babymonitor;

import static local.mgarcia.apps.babymonitor.WalkieUnit.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import local.mgarcia.apps.babymonitor.demo.R;
import local.mgarcia.apps.babymonitor.WalkieUnit.Peer;
import local.mgarcia.apps.dialogs.ProgressTextDialog;
import local.mgarcia.apps.lan.NetworkSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The parents' unit (mode 1) as its user runs it: the walkie screen and its service on Wi-Fi,
 * connecting by hand to a baby unit waiting on 127.0.0.1, a bare conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkieTalkieParentsUnitTest {
	/**
	 * Harness for app, screen controller and service. JUnit makes a new instance for each test.
	 */
	private final WalkieUnit unit = new WalkieUnit();
	private final AtomicInteger played = new AtomicInteger();
	/**
	 * Sums the bytes the parents' unit plays. It is removed in teardown because the shadow keeps
	 * its listeners statically.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, audio, format) -> played.addAndGet(audio.length);
	/**
	 * Started listening in setup so that it is ready before any connect attempt.
	 */
	private Peer baby;

	@Before
	public void parentsUnitOnWifi() throws Exception {
		// Writes only each sample's high byte, as +40 or -40, giving samples of about ±10240 (40 *
		// 256). The low bytes are left untouched.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
				for (int i = offset; i + 1 < offset + size; i += 2) {
					audio[i + 1] = (byte) ((i / 2) % 2 == 0 ? 40 : -40);
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener(speaker);
		shadowOf(unit.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Automatic connection is off, so sliding the switch asks for a typed entry.
		unit.wifiOn().preference("tipusConnexioWalkieTalkie", true).preference("connexioAutomaticaWifi", false);
		baby = unit.babyListens();
	}

	@After
	public void stop() throws Exception {
		ShadowAudioTrack.removeAudioDataListener(speaker);
		unit.stop();
	}

	/** Slides the connect switch on, types the entry in the dialog that asks for it and connects. */
	private AlertDialog connectTyping(String entry) throws InterruptedException {
		// The slide opens the entry dialog, and the positive button connects with the typed text.
		// Idling runs the work it posts.
		WalkieUnit.slide(unit.screen.connectSwitch, true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		((AutoCompleteTextView) dialog.findViewById(R.id.dialog_text)).setText(entry);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WalkieUnit.idle();
		return dialog;
	}

	private void linkByPin() throws InterruptedException {
		unit.open(ServeiWalkieTalkie.modeSender);
		connectTyping("2130706433");
		// the link is up once the screen has stored the PIN as the last used
		waitFor(() -> unit.service.getLinkState() == 3 && baby.events.contains("24/0") && lastUsed("darreraPinUtilitzat").length() > 0);
		assertEquals(3, unit.service.getLinkState());
	}

	private String lastUsed(String key) {
		return PreferenceManager.getDefaultSharedPreferences(unit.app).getString(key, "");
	}

	private static void tap(View view) {
		// Sends a real down/up touch pair 50 ms apart at (1, 1), so touch listeners fire, which
		// performClick would skip.
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		WalkieUnit.idle();
	}

	/** The last progress dialog with the reconnection title, or null. */
	private Dialog reconnectDialog() {
		// Keeps the last match, so a newer progress dialog wins over older ones.
		Dialog last = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressTextDialog) last = dialog;
		}
		return last;
	}

	private String text(int id) {
		return ((TextView) unit.screen.findViewById(id)).getText().toString();
	}

	@Test
	public void connectByPinShowsTheLinkAndTellsTheBaby() throws Exception {
		linkByPin();

		assertEquals(View.VISIBLE, unit.screen.findViewById(R.id.layout_walkietalkie_actuarNado).getVisibility());
		assertTrue(unit.screen.connectSwitch.isOn());
		assertTrue("link up told", baby.events.contains("43/0"));
		assertEquals("2130706433", lastUsed("darreraPinUtilitzat"));

		// what the baby unit reports shows on the screen
		baby.sendMessage(4, 80, "false");
		baby.sendMessage(49, 0, "21.5");
		waitFor(() -> text(R.id.etqTpcNivellBateriaNado).equals("80 %") && unit.screen.findViewById(R.id.etqTemperaturaHabitacioNado).getVisibility() == View.VISIBLE);
		assertEquals("80 %", text(R.id.etqTpcNivellBateriaNado));
		assertEquals(unit.app.getString(R.string.etq_TemperaturaCelsius, 21.5f), text(R.id.etqTemperaturaHabitacioNado));
	}

	@Test
	public void connectByAddressAndAWrongPinIsRefused() throws Exception {
		unit.open(ServeiWalkieTalkie.modeSender);
		// "21307o6433" contains a letter, so it is no valid PIN: a toast shows, the switch stays
		// off and the state stays 0.
		connectTyping("21307o6433");
		assertEquals(unit.app.getString(R.string.err_pinIncorrecte), ShadowToast.getTextOfLatestToast());
		assertFalse(unit.screen.connectSwitch.isOn());
		assertEquals(0, unit.service.getLinkState());

		// Mode "2" makes the dialog ask for an address. The pause and resume make the screen read
		// the preference again.
		unit.preference("modeConnexioWifi", "2");
		unit.controller.pause().resume();
		WalkieUnit.idle();
		connectTyping("127.0.0.1");
		waitFor(() -> unit.service.getLinkState() == 3 && lastUsed("darreraIpUtilitzada").length() > 0);
		assertEquals(3, unit.service.getLinkState());
		assertEquals("127.0.0.1", lastUsed("darreraIpUtilitzada"));
	}

	@Test
	public void automaticSearchFindsTheBabyUnitAndLinks() throws Exception {
		// the Wi-Fi is 127.0.0.1/24, so the search probes 127.0.0.1-254:9083 only
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x00ffffff;
		shadowOf((WifiManager) unit.app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		unit.preference("connexioAutomaticaWifi", true).preference("pinConnexioAutomaticaWifi", "4321").open(ServeiWalkieTalkie.modeSender);
		// One machine has one port 9083 and the parents' search holds it, so the baby unit's beacon
		// cannot run here: its answer is sent as BeaconThread sends it, from the baby at 127.0.0.2.
		String answer = new NetworkSession(unit.app, 9083, "BMWALKIETALKIE", "4321", null) {
			// The anonymous subclass exposes the session's responseKey. It is built with the same
			// port, tag and PIN as the search, so the key is the one the search accepts.
			String key() { return responseKey; }
		}.key();
		AtomicBoolean answered = new AtomicBoolean();
		Thread beacon = new Thread(() -> {
			for (int i = 0; i < 2000 && !answered.get(); i++) {
				try (Socket socket = new Socket()) {
					socket.bind(new InetSocketAddress("127.0.0.2", 0));
					socket.connect(new InetSocketAddress("127.0.0.1", 9083), 1000);
					socket.getOutputStream().write(answer.getBytes());
					answered.set(true);
				} catch (Exception e) {
					try { Thread.sleep(2); } catch (InterruptedException stop) { return; }
				}
			}
		});
		beacon.start();

		// the main looper, which would end the search once all probes are done, waits till the
		// search has taken the answer
		WalkieUnit.swipe(unit.screen.connectSwitch, true);
		assertNotNull(unit.screen.searchDialog);
		// Waits up to 3 s while the beacon still retries or a search listener thread is alive.
		for (int i = 0; i < 300 && (beacon.isAlive() || searching()); i++) Thread.sleep(10);
		// Stops the beacon if it is still retrying.
		beacon.interrupt();
		waitFor(() -> unit.service.getLinkState() == 3);
		assertEquals(3, unit.service.getLinkState());
		assertEquals("127.0.0.2", unit.service.getRemoteIp());
		assertNull(unit.screen.searchDialog);
		// The screen remembers the address found once it has handled the link-up message.
		waitFor(() -> "127.0.0.2".equals(PreferenceManager.getDefaultSharedPreferences(unit.screen)
				.getString("darreraIpUtilitzada", null)));
		assertEquals("127.0.0.2", PreferenceManager.getDefaultSharedPreferences(unit.screen)
				.getString("darreraIpUtilitzada", null));
	}

	private static boolean searching() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Finds the search listener by its class name among all live threads.
			if (thread.getClass().getName().equals("local.mgarcia.apps.lan.ListenerThread")) return true;
		}
		return false;
	}

	@Test
	public void pushToTalkIsHeardOnTheBabyAndMuteSilencesTheBaby() throws Exception {
		linkByPin();

		// The first tap starts talking and the second stops it. The sleep lets playback settle
		// before played is reset, so only audio after muting counts.
		tap(unit.screen.talkToggle);
		waitFor(() -> baby.audioBytes > 3200 && unit.screen.talkToggle.isChecked());
		assertTrue("talking", unit.screen.talkToggle.isChecked());
		assertTrue("heard on the baby unit", baby.audioBytes > 3200);
		tap(unit.screen.talkToggle);
		assertFalse(unit.service.isOutgoing());
		Thread.sleep(200);
		played.set(0);

		// The baby peer opens its speaker path and streams for 400 ms while muted. Nothing may be
		// played until mute is clicked off again.
		baby.openSpeaker();
		unit.screen.muteToggle.performClick();
		WalkieUnit.idle();
		assertTrue(unit.service.isMuted());
		baby.startSending();
		Thread.sleep(400);
		assertEquals("muted", 0, played.get());
		unit.screen.muteToggle.performClick();
		waitFor(() -> played.get() > 0);
		assertTrue("baby heard again", played.get() > 0);
	}

	@Test
	public void flashButtonLightsTheBabyUnitAndItsStateComesBack() throws Exception {
		linkByPin();

		// The toggle stays disabled until the baby unit confirms with 6. It then shows checked and
		// the service reports a blank screen.
		unit.screen.flashToggle.performClick();
		WalkieUnit.idle();
		assertFalse("waits for the baby unit", unit.screen.flashToggle.isEnabled());
		waitFor(() -> baby.events.contains("1/0"));
		assertTrue(baby.events.contains("1/0"));

		baby.sendMessage(6, 0, "");
		waitFor(() -> unit.screen.flashToggle.isEnabled());
		assertTrue(unit.screen.flashToggle.isChecked());
		assertTrue(unit.service.isScreenBlank());
	}

	@Test
	public void lullabyIsPickedFromTheBabyUnitsList() throws Exception {
		linkByPin();

		unit.screen.playToggle.performClick();
		waitFor(() -> baby.events.contains("14/0"));
		// The list reply is a JSON array. Item 1 in the dialog is the array's first song, so the
		// dialog has one entry before the list.
		baby.sendMessage(15, 0, "[\"/musica/nana.mp3\",\"/musica/bressol.ogg\"]");
		waitFor(() -> unit.screen.musicDialog != null);
		assertNotNull(unit.screen.musicDialog);
		shadowOf((AlertDialog) unit.screen.musicDialog).clickOnItem(1);
		waitFor(() -> baby.events.contains("16/0"));
		assertTrue("play asked", baby.texts.contains("/musica/nana.mp3"));
		// The banner shows the picked song without its extension.
		assertEquals(unit.app.getString(R.string.bannerReproduint, "nana"), text(R.id.etqBanner));

		unit.screen.playToggle.performClick();
		waitFor(() -> baby.events.contains("17/0"));
		assertTrue("stop asked", baby.events.contains("17/0"));
	}

	@Test
	public void missedCallOnTheBabyPhoneShowsANotificationToCallBack() throws Exception {
		// A dialer activity with a DIAL filter is registered so that the call-back intent has a
		// target.
		ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dialer");
		IntentFilter dialing = new IntentFilter(Intent.ACTION_DIAL);
		dialing.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(unit.app.getPackageManager()).addActivityIfNotPresent(dialer);
		shadowOf(unit.app.getPackageManager()).addIntentFilterForActivity(dialer, dialing);
		linkByPin();

		// Message 12 with a number and the name AVI raises a notification titled with the name.
		// Its content intent dials tel: plus the number.
		baby.sendMessage(12, 0, "{\"TELEFON\":\"600123456\",\"NOM\":\"AVI\"}");
		String text = unit.app.getString(R.string.stat_notify_trucadaPerduda, "AVI");
		NotificationManager notifications = (NotificationManager) unit.app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).getNotification(text, ServeiWalkieTalkie.notificationId) != null);
		Notification call = shadowOf(notifications).getNotification(text, ServeiWalkieTalkie.notificationId);
		Intent dial = shadowOf(call.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:600123456", dial.getDataString());
	}

	@Test
	public void otherParentsOnTheBabyUnitRaiseAnAlertTillTheyLeave() throws Exception {
		linkByPin();
		NotificationManager notifications = (NotificationManager) unit.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Supplier<String> notice = () -> shadowOf(notifications).getNotification(ServeiWalkieTalkie.notificationId).extras.getCharSequence(Notification.EXTRA_TEXT).toString();

		// Message 52 with two active connections and a notify flag raises both the
		// multiple-connections notification and an alert. With one connection and no flag, the
		// alert closes and the notification returns to the connected text.
		baby.sendMessage(52, 0, "{\"CONN_ACTIVES\":2,\"NOTIFICACIO\":true}");
		String multiple = unit.app.getString(R.string.stat_notify_multiplesConnexionsANado);
		waitFor(() -> multiple.equals(notice.get()));
		assertEquals(multiple, notice.get());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(unit.app.getString(R.string.dlg_Desc_Alerta_NovaConnexioNado), shadowOf(alert).getMessage().toString());

		baby.sendMessage(52, 0, "{\"CONN_ACTIVES\":1,\"NOTIFICACIO\":false}");
		waitFor(() -> !alert.isShowing());
		assertFalse(alert.isShowing());
		assertEquals(unit.app.getString(R.string.stat_notify_connectat), notice.get());
	}

	@Test
	public void alertSoundsAgainAfterOneGivenWhileNotificationsWereMuted() throws Exception {
		List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
		// Each MediaPlayer's shadow is kept, and it emulates invalid-state calls. The notification
		// tone gets 1 s of media info so it can play.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(shadow);
		});
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(unit.app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioManager audio = (AudioManager) unit.app.getSystemService(Context.AUDIO_SERVICE);
		linkByPin();
		// the user stops the sound of the link's own alert
		unit.service.stopAlarm();

		// The first alert comes while the notification volume is 0 and the second after it is
		// raised to 5. At least one player must then be started.
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
		unit.service.showAlertNotification("one", new Intent());
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		unit.service.showAlertNotification("two", new Intent());
		assertTrue(players.stream().anyMatch(player -> player.getState() == ShadowMediaPlayer.State.STARTED));
	}

	@Test
	public void lostLinkAlertsAndReconnectsByItself() throws Exception {
		linkByPin();

		// the baby unit drops out of range and, back, waits again before the parents' unit (whose
		// main looper has not run meanwhile) tries
		baby.vanish();
		NotificationManager notifications = (NotificationManager) unit.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Supplier<String> notice = () -> shadowOf(notifications).getNotification(ServeiWalkieTalkie.notificationId).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		String lost = unit.app.getString(R.string.stat_notify_perduaConnexio);
		// Polls up to 320 × 25 ms (8 s) for the lost-link notification text.
		for (int i = 0; i < 320 && !lost.equals(notice.get()); i++) Thread.sleep(25);
		assertEquals(lost, notice.get());
		assertTrue("alert on", unit.service.isPendingPlay());
		// The baby peer waits again, and the unit must show its reconnect progress dialog. It must
		// then link on its own: link 3, streamer 0, dialog closed and the peer linked.
		baby.start();
		waitFor(() -> reconnectDialog() != null);
		assertNotNull("reconnect dialog", reconnectDialog());
		waitFor(() -> unit.service.getLinkState() == 3 && unit.service.getStreamerState() == 0 && !reconnectDialog().isShowing());
		assertEquals("linked again by itself", 3, unit.service.getLinkState());
		assertEquals(0, unit.service.getStreamerState());
		assertFalse(reconnectDialog().isShowing());
		assertEquals(3, baby.getState());
	}
}
