package local.mgarcia.apps.b;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioRecorderTest {

	private final RecorderListener listener = new RecorderListener() {
		public void onEvent(int eventType) {}
	};

	private File recording(String name) throws Exception {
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
		recorder.release();
		assertFalse(abandoned.exists());
		assertTrue(kept.exists());
	}
}
