package local.mgarcia.apps.conversa;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;

/**
 * A conversation between the baby unit and the parents' units: the connections of
 * ConnectionManager2 plus its audio, 16-bit mono PCM at 8 kHz both ways.
 *
 * <p>The baby unit (role 0) sends what its microphone hears while the voice level passes the
 * sensitivity and for the hang time after it, or all of it while forced listening is on. The
 * parents' unit (role 1) sends while push-to-talk is held. Both play the audio they receive,
 * unless muted.
 */
public class Conversation extends ConnectionManager2 {
	/**
	 * At 8000 Hz, 16-bit mono audio is 16000 bytes a second, so chunkSize is 1600.
	 */
	private static final int sampleRate = 8000;
	/** Bytes read from the microphone at a time: 100 ms. */
	private static final int chunkSize = sampleRate / 10 * 2;
	/** Time without incoming audio after which the parents' unit reports the activity over. */
	private static final int idleMillis = 1000;

	private final ConversationListener conversationListener;
	private final int role;
	/** The baby unit sends only while the voice gate is open; otherwise it sends all it hears. */
	private final boolean loopback;

	private volatile boolean sending = false;
	private volatile boolean forced = false;
	private volatile boolean muted = false;
	private volatile boolean filterEnabled = false;
	private volatile int sensitivity = 30;
	private volatile int gain = 12;
	private volatile int intervalMillis = 5000;
	private volatile int soundLevel = 0;

	private Thread capture = null;
	/**
	 * The last gate state reported to the listener; it changes only inside the synchronized
	 * setActive.
	 */
	private boolean active = false;
	/**
	 * 0 means no voice has been heard yet, so the gate starts closed.
	 */
	private long lastVoiceTime = 0;
	private AudioTrack track = null;
	/** Odd byte of a sample split between two reads, or -1. */
	private int carry = -1;
	private final Handler handler;
	/**
	 * Runs on the main looper. On the parents' unit, every incoming chunk pushes it back by
	 * idleMillis.
	 */
	private final Runnable idleTask = new Runnable() {
		@Override
		public void run() {
			setActive(false);
		}
	};

	/**
	 * @param role 0 for the baby unit, 1 for the parents' unit
	 * @param loopback for the baby unit, send only while the voice level opens the gate
	 */
	public Conversation(Context context, Device device, ConversationListener listener, int role, boolean loopback, Channel channel) {
		super(context, device, listener, channel);
		this.conversationListener = listener;
		this.role = role;
		this.loopback = loopback;
		this.handler = new Handler(context.getMainLooper());
	}

	/** Closes every connection as a local stop (status 2) and releases the audio. */
	public final void close() {
		// The status is set before the connections stop. The track is released under the same lock
		// onAudio writes under, so a later onAudio builds a new track.
		setStatus(2);
		stop();
		stopSending();
		synchronized (this) {
			if (track != null) {
				track.release();
				track = null;
			}
		}
		handler.removeCallbacks(idleTask);
	}

	/** Starts the microphone and sends its audio to every linked peer. */
	public final synchronized void startSending() {
		// A second call while the capture thread exists does nothing.
		if (capture == null) {
			sending = true;
			capture = new Thread(new Runnable() {
				@Override
				public void run() {
					record();
				}
			}, "Conversation");
			capture.start();
		}
	}

	public final void stopSending() {
		Thread thread;
		synchronized (this) {
			sending = false;
			thread = capture;
			capture = null;
		}
		// The capture thread never joins itself, and the wait is capped at one second.
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join(1000);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Forced listening: the baby unit sends all it hears, whatever the voice level. */
	public final void openSpeaker() {
		forced = true;
	}

	public final void closeSpeaker() {
		forced = false;
	}

	/** @param value 0 (deaf) to 100 (any sound opens the gate) */
	public final void setSensitivity(int value) {
		sensitivity = value;
	}

	/** @param value factor applied to the microphone's peak before it is compared */
	public final void setGain(int value) {
		gain = value;
	}

	/** Records through the platform's voice processing (gain control, echo cancelling). */
	public final void setFilterEnabled(boolean value) {
		filterEnabled = value;
	}

	/** Hang time: how long the gate stays open after the voice level drops. */
	public final void setIntervalMillis(int value) {
		intervalMillis = value;
	}

	/** The last voice level heard by the microphone, 0 to 100. */
	public final int getSoundLevel() {
		return soundLevel;
	}

	public final void setMuted(boolean value) {
		muted = value;
	}

	public final boolean isMuted() {
		return muted;
	}

	private void record() {
		AudioRecord recorder = null;
		try {
			int minimum = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// The buffer holds at least two chunks (3200 bytes), so one read can run while the
			// next fills.
			recorder = new AudioRecord(filterEnabled ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC,
					sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, chunkSize * 2));
			recorder.startRecording();
			// A recorder that did not start is reported through onRecordingFailed, like any other
			// exception.
			if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				throw new IllegalStateException();
			}
			conversationListener.onRecordingStarted();
			while (sending) {
				// A new buffer each time: the writer keeps the one it was handed until it is sent.
				byte[] buffer = new byte[chunkSize];
				int length = recorder.read(buffer, 0, chunkSize);
				// A read error (negative) or 0 bytes ends the loop, and the recorder is released
				// below.
				if (length <= 0) {
					break;
				}
				boolean open = role == 0 && isVoice(buffer, length);
				// The parents' unit always sends. The baby unit sends everything without loopback,
				// and otherwise only when forced or when the gate is open. isVoice still runs on
				// each baby-unit chunk, so the level stays current.
				if (role == 1 || forced || open || !loopback) {
					sendData(buffer, length);
				}
			}
			recorder.stop();
		} catch (Exception e) {
			conversationListener.onRecordingFailed();
		}
		if (recorder != null) {
			recorder.release();
		}
		synchronized (this) {
			// Cleared only if no newer capture thread has taken over since stopSending.
			if (capture == Thread.currentThread()) {
				sending = false;
				capture = null;
			}
		}
	}

	/**
	 * Measures the voice level and keeps the gate open while it passes the sensitivity and for the
	 * hang time after; reports the changes of the gate.
	 */
	private boolean isVoice(byte[] buffer, int length) {
		int peak = 0;
		for (int i = 0; i + 1 < length; i += 2) {
			// Samples are little-endian: the low byte is masked and the high byte is
			// sign-extended. Abs of -32768 gives 32768.
			peak = Math.max(peak, Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8))));
		}
		// Example: a peak of 1000 with gain 12 gives 1000 × 12 × 100 / 32768 = 36.
		soundLevel = Math.min(100, peak * gain * 100 / 32768);
		long now = System.currentTimeMillis();
		// With sensitivity 30, the level must exceed 70. With 0 the gate never opens, and with 100
		// any level above 0 opens it.
		if (soundLevel > 100 - sensitivity) {
			lastVoiceTime = now;
		}
		// The gate stays open for intervalMillis after the last loud chunk, 5 s by default.
		boolean open = lastVoiceTime != 0 && now - lastVoiceTime <= intervalMillis;
		setActive(open);
		return open;
	}

	private synchronized void setActive(boolean value) {
		if (active != value) {
			active = value;
			conversationListener.onActiveChanged(value);
		}
	}

	/** Plays the audio received, keeping the 16-bit samples whole across reads. */
	@Override
	public void onAudio(byte[] buffer, int size, int id) {
		synchronized (this) {
			if (track == null) {
				int minimum = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
				track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, chunkSize * 2), AudioTrack.MODE_STREAM);
				track.play();
			}
			int start = 0;
			// A byte left over from the last call is joined with this call's first byte. For
			// example, with a carry and size 5: 2 joined bytes, 4 bytes from offset 1, and no new
			// carry.
			if (carry >= 0) {
				play(new byte[] {(byte) carry, buffer[0]}, 0, 2);
				start = 1;
			}
			int whole = (size - start) & ~1;
			play(buffer, start, whole);
			carry = start + whole < size ? buffer[size - 1] & 0xff : -1;
		}
		// On the parents' unit, incoming audio marks the activity on, and idleTask turns it off
		// after 1 s of silence.
		if (role == 1) {
			setActive(true);
			handler.removeCallbacks(idleTask);
			handler.postDelayed(idleTask, idleMillis);
		}
		super.onAudio(buffer, size, id);
	}

	private void play(byte[] buffer, int offset, int length) {
		// Muted audio is still taken in and dropped, so the carried byte keeps the samples
		// aligned.
		if (!muted && length > 0) {
			track.write(buffer, offset, length);
		}
	}
}
