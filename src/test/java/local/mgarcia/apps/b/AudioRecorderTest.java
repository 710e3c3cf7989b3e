/*
 * Runs AudioRecorder under Robolectric: a stopped recording keeps its file, one ended by release
 * loses it, and a microphone whose source can't be set makes start return false with one listener
 * event of type 0.
 */
package local.mgarcia.apps.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

	/**
	 * Every event type the listener receives, in order, so a test can compare the whole sequence
	 * at once.
	 */
	private final List<Integer> events = new ArrayList<Integer>();
	private final RecorderListener listener = new RecorderListener() {
		public void onEvent(int eventType) { events.add(eventType); }
	};

	/** A microphone the app may not use. */
	@Implements(MediaRecorder.class)
	public static class DeniedMicrophone extends ShadowMediaRecorder {
		@Override
		@Implementation
		protected void setAudioSource(int audioSource) {
			// With this shadow configured, setting the audio source always throws, so the
			// recorder's setup fails.
			throw new RuntimeException("setAudioSource failed.");
		}
	}

	private File recording(String name) throws Exception {
		// Creates an empty file in the app's files folder and asserts it was new.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		assertTrue(file.createNewFile());
		return file;
	}

	@Test
	public void stoppedRecordingIsKeptAndAbandonedOneIsDeleted() throws Exception {
		AudioRecorder recorder = new AudioRecorder();
		File kept = recording("kept.3gp");
		assertTrue(recorder.start(kept.getPath(), listener));
		recorder.stop();
		assertTrue(kept.exists());

		File abandoned = recording("abandoned.3gp");
		assertTrue(recorder.start(abandoned.getPath(), listener));
		// Release while recording must delete only the current file; the earlier kept one stays.
		recorder.release();
		assertFalse(abandoned.exists());
		assertTrue(kept.exists());
	}

	@Test
	@Config(shadows = DeniedMicrophone.class)
	public void failedSetupReportsOneError() throws Exception {
		assertFalse(new AudioRecorder().start(recording("denied.3gp").getPath(), listener));
		// Exactly one event, of type 0; a repeated report would lengthen the list and fail.
		assertEquals(List.of(0), events);
	}
}
