/*
 * Feeds CallStateMonitor a sequence of telephony states and checks that each real transition maps
 * to exactly one listener callback. It also checks that silencing the ringer and switching the
 * speakerphone through the monitor are undone on the platform AudioManager.
 */
package local.mgarcia.apps.telephony;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallStateMonitorTest {

	/**
	 * Callback names in the order they arrive.
	 */
	private final List<String> calls = new ArrayList<String>();
	private final CallStateListener listener = new CallStateListener() {
		public void onCallStarted() { calls.add("started"); }
		public void onCallAnswered() { calls.add("answered"); }
		public void onIdle() { calls.add("idle"); }
		public void onCallEnded() { calls.add("ended"); }
		public void onRinging(String incomingNumber) { calls.add("ringing " + incomingNumber); }
	};

	@Test
	public void outgoingAndIncomingCallsGiveOneCallbackPerTransition() {
		// From idle, OFFHOOK means started, a repeated OFFHOOK adds nothing, and IDLE gives idle.
		// RINGING passes its number; OFFHOOK after ringing means answered, and the IDLE after an
		// answered call means ended.
		CallStateMonitor monitor = new CallStateMonitor(RuntimeEnvironment.getApplication(), null, listener);
		// Outgoing call (the parents being phoned), with a repeated report.
		monitor.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
		monitor.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
		monitor.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
		// Incoming call, answered, then hung up.
		monitor.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, "600111222");
		monitor.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
		monitor.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");

		assertEquals(List.of("started", "idle", "ringing 600111222", "answered", "ended"), calls);
	}

	@Test
	public void silencedRingerAndSpeakerphoneAreRestored() {
		// Normal ringer and mode are set first so restoring has a known value to return to.
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		audio.setMode(AudioManager.MODE_NORMAL);
		CallStateMonitor monitor = new CallStateMonitor(RuntimeEnvironment.getApplication(), null, listener);

		monitor.silenceRinger();
		monitor.setSpeakerphone(true);
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertEquals(true, audio.isSpeakerphoneOn());

		// Switching the speakerphone off must also put the audio mode back to normal.
		monitor.setSpeakerphone(false);
		monitor.restoreRingerMode();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
		assertEquals(false, audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
	}
}
