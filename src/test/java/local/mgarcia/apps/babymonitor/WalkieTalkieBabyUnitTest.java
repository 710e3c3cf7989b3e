/*
 * Drives the baby-side walkie service end to end under Robolectric. Each test opens the screen in
 * listener mode on a simulated Wi-Fi network, waits for parents, and lets bare peer conversations
 * connect over loopback sockets to swap numbered messages. A fake microphone fills every read from
 * the shared loudness value, and a speaker listener sums the bytes the unit plays, so tests set
 * loudness and read played to check audio in each direction. The service works on its own threads
 * while the main looper only runs when idled, so checks poll with waitFor and then assert again to
 * get a failure message. The link states seen here are 0 when off, 1 while waiting and 3 once
 * parents are linked.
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
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import local.marc.flash.PantallaBlanca;
import local.mgarcia.apps.babymonitor.demo.FiAnormal;
import local.mgarcia.apps.babymonitor.demo.R;
import local.mgarcia.apps.babymonitor.WalkieUnit.Peer;
import local.mgarcia.apps.storage.StringListStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The baby unit (mode 2) as its user runs it: the walkie screen and its service on Wi-Fi, waiting
 * on 127.0.0.1. The parents' units are bare conversations that connect to it.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkieTalkieBabyUnitTest {
	/**
	 * The harness that owns the app, the screen controller and the service. JUnit builds a new
	 * test instance for each test, so each test gets a fresh one.
	 */
	private final WalkieUnit unit = new WalkieUnit();
	/** Microphone level: 0 silence, else the amplitude of the samples it hears. */
	private final AtomicInteger loudness = new AtomicInteger();
	/**
	 * Running total of bytes written to any AudioTrack. The speaker listener adds to it from audio
	 * threads while the test reads it, so it is atomic.
	 */
	private final AtomicInteger played = new AtomicInteger();
	/**
	 * Added in setup and removed in teardown. The shadow keeps its listeners statically, so a
	 * listener left behind would keep counting in later tests.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, audio, format) -> played.addAndGet(audio.length);

	@Before
	public void babyUnitOnWifi() throws Exception {
		// Replaces the microphone for every AudioRecord with 16-bit little-endian samples that
		// alternate between +loudness and -loudness, so the amplitude equals loudness with no
		// offset. For example, 12000 is 0x2EE0 and is written as bytes 0xE0, 0x2E, and -12000 is
		// 0xD120 and is written as 0x20, 0xD1.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
				// The bound i + 1 < offset + size skips an odd trailing byte so that a pair never
				// runs past the requested range. The sign follows the parity of i / 2, so it
				// alternates on each sample when the offset is even.
				for (int i = offset; i + 1 < offset + size; i += 2) {
					int sample = (i / 2) % 2 == 0 ? loudness.get() : -loudness.get();
					audio[i] = (byte) sample;
					audio[i + 1] = (byte) (sample >> 8);
				}
				try {
					// The 20 ms pause paces reads close to real time so the capture thread does
					// not spin. An interrupt only cuts the pause short.
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				// Always reports the whole request as read.
				return size;
			}
		});
		ShadowAudioTrack.addAudioDataListener(speaker);
		// The service records, watches call state and reads the call log, so these permissions are
		// granted before the screen starts it.
		shadowOf(unit.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG);
		// The preferences are set before open so that the screen reads them when it starts the
		// service in listener mode.
		unit.wifiOn().preference("tipusConnexioWalkieTalkie", true).open(ServeiWalkieTalkie.modeListener);
	}

	@After
	public void stop() throws Exception {
		ShadowAudioTrack.removeAudioDataListener(speaker);
		unit.stop();
	}

	/**
	 * Counts every broadcast with the video-close action sent so far. Broadcasts pile up over a
	 * test, so callers compare a count taken before an event with one taken after it.
	 */
	private long videoCloses() {
		return shadowOf(unit.app).getBroadcastIntents().stream().filter(i -> "local.mgarcia.apps.babymonitor.tancarBMVideoWalkieTalkie".equals(i.getAction())).count();
	}

	private String text(int id) {
		return ((TextView) unit.screen.findViewById(id)).getText().toString();
	}

	@Test
	public void waitsForParentsShowingItsNetworkAndPin() throws Exception {
		unit.babyWaits();

		assertTrue(unit.screen.connectSwitch.isOn());
		assertNotNull(unit.screen.connectingDialog);
		assertTrue(unit.screen.connectingDialog.isShowing());
		// 127.0.0.1 read as an unsigned number
		assertEquals(unit.app.getString(R.string.esperantConnexioWifiPIN, "\"casa\"", "2130706433"),
				shadowOf(unit.screen.connectingDialog).getMessage().toString());

		// Sliding the switch off ends the wait: the state drops to 0 and the dialog is dismissed
		// and cleared.
		WalkieUnit.slide(unit.screen.connectSwitch, false);
		assertEquals(0, unit.service.getLinkState());
		assertNull(unit.screen.connectingDialog);

		// The screen is closed while it waits: its dialog goes with it.
		unit.babyWaits();
		android.app.Dialog waiting = unit.screen.connectingDialog;
		assertTrue(waiting.isShowing());
		// Runs the activity through pause, stop and destroy. The waiting dialog must close with
		// its activity, or its window would outlive the screen.
		unit.controller.pause().stop().destroy();
		unit.controller = null;
		assertFalse(waiting.isShowing());
	}

	@Test
	public void anotherWifiNetworkRestartsTheWaitThere() throws Exception {
		unit.babyWaits();

		ConnectivityManager connectivity = (ConnectivityManager) unit.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The Wi-Fi network is first reported as disconnected and that change is broadcast and
		// idled. This lets the service see the loss before a different network appears.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		unit.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		WalkieUnit.idle();
		unit.wifiOn();
		WifiManager wifi = (WifiManager) unit.app.getSystemService(Context.WIFI_SERVICE);
		// The SSID changes to "pis" and is broadcast again, so the service restarts its wait
		// there. The PIN stays the same because the address has not changed. The restart happens
		// off the main thread, hence the waitFor.
		shadowOf(wifi.getConnectionInfo()).setSSID("pis");
		unit.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		String waiting = unit.app.getString(R.string.esperantConnexioWifiPIN, "\"pis\"", "2130706433");
		waitFor(() -> unit.screen.connectingDialog != null && waiting.equals(shadowOf(unit.screen.connectingDialog).getMessage().toString()));
		assertEquals(waiting, shadowOf(unit.screen.connectingDialog).getMessage().toString());
		// State 1 means the unit is waiting again, not linked.
		assertEquals(1, unit.service.getLinkState());
	}

	@Test
	public void linkUpShowsOnTheScreenAndSendsBatteryConfigurationAndVersion() throws Exception {
		// The battery broadcast is sticky and sent before the wait, so the service can read level
		// 57 out of scale 100 when the link comes up and report it as 4/57.
		unit.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
		unit.babyWaits();
		Peer parents = unit.parentsConnect();

		assertEquals(3, unit.service.getLinkState());
		waitFor(() -> unit.screen.connectingDialog == null);
		assertNull(unit.screen.connectingDialog);
		assertEquals(View.VISIBLE, unit.screen.findViewById(R.id.layout_walkietalkie_actuarNado).getVisibility());
		waitFor(() -> parents.events.contains("4/57") && parents.events.contains("24/0"));
		assertTrue("battery", parents.events.contains("4/57"));
		assertTrue("version asked", parents.events.contains("24/0"));

		// After messages 43 and 24, the unit answers with 25/1 and with a 54 message. That
		// message's text carries the configuration JSON, here with sensitivity 30.
		parents.sendMessage(43, 0, "");
		parents.sendMessage(24, 0, "");
		waitFor(() -> parents.events.contains("25/1") && parents.events.stream().anyMatch(e -> e.startsWith("54/")));
		assertTrue("version told", parents.events.contains("25/1"));
		assertTrue("configuration", parents.texts.stream().anyMatch(t -> t.contains("\"SENSIBILITAT\":30")));

		// a parents' unit of another version: the warning reaches the screen as it leaves, and
		// shows when it is back
		parents.sendMessage(25, 7, "");
		// Message 25 with value 7 carries a different version. The 300 ms sleep lets it arrive.
		// The screen is paused before the looper runs, so the warning must stay hidden while the
		// screen is away and appear after resume.
		Thread.sleep(300);
		unit.controller.pause();
		WalkieUnit.idle();
		AlertDialog away = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(away == null || !away.isShowing());
		unit.controller.resume();
		WalkieUnit.idle();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(warning.isShowing());
		assertEquals(unit.app.getString(R.string.dlg_Desc_Alerta_VersionsDiferents), shadowOf(warning).getMessage().toString());
	}

	@Test
	public void roomAudioReachesParentsOverTheSensitivityOrWhenForcedAndTheirSettingsApply() throws Exception {
		unit.babyWaits();
		Peer parents = unit.parentsConnect();

		// With loudness 0 every sample is zero, so nothing passes the sensitivity threshold and no
		// audio goes out.
		Thread.sleep(400);
		assertEquals("silence is not sent", 0, parents.audioBytes);

		// Message 44 forces listening, which sends audio even in silence. Message 45 ends it.
		parents.sendMessage(44, 0, "");
		waitFor(() -> parents.audioBytes > 0);
		assertTrue("forced listening sends all", parents.audioBytes > 0);
		assertTrue(unit.service.isListening());

		parents.sendMessage(45, 0, "");
		waitFor(() -> !unit.service.isListening());
		// The sleep lets audio already in flight arrive before the baseline is taken. After that,
		// only the loud samples can add more than 3200 bytes.
		Thread.sleep(300);
		int before = parents.audioBytes;
		loudness.set(12000);
		waitFor(() -> parents.audioBytes > before + 3200);
		assertTrue("a cry is sent", parents.audioBytes > before + 3200);

		// Message 3 sets sensitivity to 55 and message 5 sets volume to 40. Volume is applied as a
		// percentage of the music stream maximum with integer division: a maximum of 15 gives 15 *
		// 40 / 100 = 6.
		parents.sendMessage(3, 55, "");
		parents.sendMessage(5, 40, "");
		waitFor(() -> unit.screen.volumeSeekBar.getProgress() == 40);
		assertEquals(55, unit.service.getSensitivity());
		assertEquals(55, unit.screen.sensitivitySeekBar.getProgress());
		assertEquals(40, unit.screen.volumeSeekBar.getProgress());
		AudioManager audio = (AudioManager) unit.app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 40 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void parentsTalkIsHeardOnTheBabyUnit() throws Exception {
		unit.babyWaits();
		Peer parents = unit.parentsConnect();

		loudness.set(3000);
		// The parents' peer streams audio to the unit, and played counts what the baby unit's
		// speaker writes.
		parents.startSending();
		waitFor(() -> played.get() > 3200);
		assertTrue("heard on the baby unit", played.get() > 3200);
	}

	@Test
	public void parentsLightTheBabyUnitAndLearnItsState() throws Exception {
		unit.babyWaits();
		Peer parents = unit.parentsConnect();

		// no camera flash here: the white screen lights the room
		parents.sendMessage(1, 0, "");
		// Message 1 is answered with 6 and starts the white-screen activity. Message 2 is answered
		// with 7 and closes that activity by broadcast.
		waitFor(() -> parents.events.contains("6/0"));
		assertTrue(unit.service.isScreenBlank());
		assertEquals(PantallaBlanca.class.getName(), shadowOf(unit.app).getNextStartedActivity().getComponent().getClassName());

		parents.sendMessage(2, 0, "");
		waitFor(() -> parents.events.contains("7/0"));
		assertFalse(unit.service.isScreenBlank());
		assertTrue(shadowOf(unit.app).getBroadcastIntents().stream().anyMatch(i -> PantallaBlanca.ACTION_CLOSE.equals(i.getAction())));
	}

	@Test
	public void lullabyListPlayAndStopFromTheParents() throws Exception {
		// The song exists in the audio folder and is registered with the media shadow as a
		// 60-second track so it can be prepared and played. The stored list also names a file that
		// does not exist, and the list reply must leave that file out.
		File song = new File(AppConstants.audioDir, "nana.mp3");
		song.getParentFile().mkdirs();
		song.createNewFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		StringListStore stored = new StringListStore(unit.app, "llista_musiques");
		stored.load();
		stored.add(new File(AppConstants.appDir, "esborrada.mp3").getAbsolutePath());
		stored.save();
		unit.babyWaits();
		Peer parents = unit.parentsConnect();

		// Message 14 asks for the list, which comes back as 15 with a JSON array in its text.
		// Message 16 with a path plays that song, and message 17 stops it, answered with 18.
		parents.sendMessage(14, 0, "");
		waitFor(() -> parents.events.contains("15/0"));
		assertTrue("song list", parents.texts.stream().anyMatch(t -> t.startsWith("[") && t.contains("nana.mp3")));
		assertTrue("a deleted song is left out", parents.texts.stream().noneMatch(t -> t.contains("esborrada.mp3")));

		parents.sendMessage(16, 0, song.getAbsolutePath());
		waitFor(() -> unit.service.player != null && unit.service.player.isPlaying());
		MediaPlayer player = unit.service.player;
		assertTrue("playing", player.isPlaying());
		// The banner shows the song name without its extension.
		assertEquals(unit.app.getString(R.string.bannerReproduint, "nana"), text(R.id.etqBanner));

		parents.sendMessage(17, 0, "");
		waitFor(() -> parents.events.contains("18/0"));
		assertFalse(player.isPlaying());
	}

	@Test
	public void aLullabyThatCannotPlayTellsTheParentsItStopped() throws Exception {
		// This file exists but has no media info registered with the shadow, so it cannot be
		// played.
		File song = new File(AppConstants.appDir, "trencada.mp3");
		song.getParentFile().mkdirs();
		song.createNewFile();
		unit.babyWaits();
		Peer parents = unit.parentsConnect();
		// Waits for the service's player before asking it to play.
		waitFor(() -> unit.service.player != null);

		parents.sendMessage(16, 0, song.getAbsolutePath());
		waitFor(() -> parents.events.contains("18/0"));
		assertTrue("stopped", parents.events.contains("18/0"));
		// A failed play is reported as stopped (18) and leaves no status text.
		assertFalse(unit.service.hasStatusText());
	}

	@Test
	public void missedCallOnTheBabyPhoneGoesToTheParents() throws Exception {
		unit.babyWaits();
		Peer parents = unit.parentsConnect();

		TelephonyManager telephony = (TelephonyManager) unit.app.getSystemService(Context.TELEPHONY_SERVICE);
		// A ringing call from a number makes the service send message 12. Its JSON holds the
		// number and an empty name, since no contact matches.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "600123456");
		waitFor(() -> parents.events.contains("12/0"));
		assertTrue(parents.texts.contains("{\"TELEFON\":\"600123456\",\"NOM\":\"\"}"));
	}

	@Test
	public void whenTheParentsLeaveTheBabyWaitsAgain() throws Exception {
		unit.babyWaits();
		Peer first = unit.parentsConnect();
		// The banner shows the PIN with a connection count of 1.
		waitFor(() -> text(R.id.etqBanner).length() > 0);
		assertEquals(unit.app.getResources().getQuantityString(R.plurals.bannerPIN, 1, 1, "2130706433"), text(R.id.etqBanner));

		// Baseline taken before closing, so exactly one more video-close broadcast is expected.
		long closed = videoCloses();
		// Closing the only parents' connection drops the unit back to waiting (1) with its dialog
		// shown, and a new connection then links again.
		first.close();
		waitFor(() -> unit.service.getLinkState() == 1 && unit.screen.connectingDialog != null);
		assertEquals("waiting again", 1, unit.service.getLinkState());
		assertEquals("the video screen is told to close once", closed + 1, videoCloses());
		assertTrue(unit.screen.connectingDialog.isShowing());
		Peer second = unit.parentsConnect();
		assertEquals(3, second.getState());
		assertEquals(3, unit.service.getLinkState());
	}

	@Test
	public void severalParentsShareTheBabyUnitWhenItAllowsThem() throws Exception {
		unit.babyWaits();
		Peer mother = unit.parentsConnect();
		Peer father = unit.parentsConnectFrom("127.0.0.2");

		String two = unit.app.getResources().getQuantityString(R.plurals.bannerPIN, 2, 2, "2130706433");
		// Both the banner plural and the CONN_ACTIVES count sent to each peer must reach 2 before
		// checking.
		waitFor(() -> two.equals(text(R.id.etqBanner)) && father.texts.stream().anyMatch(t -> t.contains("\"CONN_ACTIVES\":2"))
				&& mother.texts.stream().anyMatch(t -> t.contains("\"CONN_ACTIVES\":2")));
		assertEquals(two, text(R.id.etqBanner));
		assertTrue(mother.texts.stream().anyMatch(t -> t.contains("\"CONN_ACTIVES\":2")));
		assertTrue(father.texts.stream().anyMatch(t -> t.contains("\"CONN_ACTIVES\":2")));

		// what one parents' unit sets reaches the baby and the other parents too
		father.sendMessage(3, 55, "");
		waitFor(() -> mother.events.contains("3/55") && unit.service.getSensitivity() == 55);
		assertEquals(55, unit.service.getSensitivity());
		assertTrue(mother.events.contains("3/55"));
		loudness.set(12000);
		waitFor(() -> mother.audioBytes > 3200 && father.audioBytes > 3200);
		assertTrue(mother.audioBytes > 3200 && father.audioBytes > 3200);

		// one leaves, the other stays linked
		father.close();
		waitFor(() -> mother.texts.stream().anyMatch(t -> t.contains("\"CONN_ACTIVES\":1")));
		assertTrue(mother.texts.stream().anyMatch(t -> t.contains("\"CONN_ACTIVES\":1")));
		assertEquals(3, unit.service.getLinkState());
		assertEquals(3, mother.getState());
	}

	@Test
	public void aBabyUnitForOneParentsUnitTakesNoSecond() throws Exception {
		// The preference is pushed into the running service before the wait starts, so only one
		// parents' unit is accepted.
		unit.preference("connexionsSimultanies", false);
		unit.screen.applyPreferencesToService();
		unit.babyWaits();
		Peer mother = unit.parentsConnect();

		boolean refused = false;
		// Up to 40 attempts, each holding the socket for 50 ms. An attempt counts as refused only
		// when binding or connecting throws, and port 9082 is where the unit accepts parents.
		for (int i = 0; i < 40 && !refused; i++) {
			try (Socket phone = new Socket()) {
				phone.bind(new InetSocketAddress("127.0.0.2", 0));
				phone.connect(new InetSocketAddress("127.0.0.1", 9082));
				Thread.sleep(50);
			} catch (IOException expected) {
				refused = true;
			}
		}
		assertTrue("a second phone is refused", refused);
		assertEquals(3, mother.getState());
		assertEquals(3, unit.service.getLinkState());
	}

	@Test
	public void integrityCheckEndsTheSession() throws Exception {
		unit.babyWaits();
		unit.parentsConnect();

		// the check waits 11 s; it is woken, and fails as the hidden strings stay hidden
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Once interrupted, the check ends the session: the screen finishes, the abnormal-end
			// activity starts and the service stops itself.
			if (thread instanceof VerificationThread) thread.interrupt();
		}
		waitFor(() -> unit.screen.isFinishing());
		assertEquals(FiAnormal.class.getName(), shadowOf(unit.app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(unit.screen.isFinishing());
		assertTrue(shadowOf(unit.service).isStoppedBySelf());
	}

	@Test
	public void demoCountdownTicksAndItsEndClosesTheSession() throws Exception {
		// The demo starts at 15:00 and must tick below it once linked, showing 14:5x.
		assertEquals(unit.app.getString(R.string.tempsDemoRestant, "15:00"), text(R.id.etqTempsDemoWalkieTalkie));
		unit.babyWaits();
		unit.parentsConnect();

		waitFor(() -> !text(R.id.etqTempsDemoWalkieTalkie).endsWith("15:00"));
		assertTrue(text(R.id.etqTempsDemoWalkieTalkie), text(R.id.etqTempsDemoWalkieTalkie).startsWith(unit.app.getString(R.string.tempsDemoRestant, "14:5")));

		// Calls the countdown's finish at once instead of waiting out the demo. The session closes
		// the same way as after a failed check.
		unit.service.motionDetector.onFinish();
		waitFor(() -> unit.screen.isFinishing());
		assertEquals(FiAnormal.class.getName(), shadowOf(unit.app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(unit.service).isStoppedBySelf());
	}
}
