/*
 * Drives the voice recorder screen with Robolectric's shadow MediaRecorder and MediaPlayer. The
 * primary button moves from record to stop to play, the secondary button keeps the take and the
 * tertiary button discards it. Tests read the activity's fields directly and reach the wrapped
 * MediaRecorder by reflection, so they can fire its info and error listeners by hand. The shadow
 * mic writes no audio, so each test that needs a take writes the file at the output path itself,
 * and the player opens only paths registered with addMediaInfo. Main-looper time is advanced
 * explicitly to run the elapsed-time updates and playback completion.
 */
package local.mgarcia.apps.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import local.mgarcia.apps.babymonitor.demo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The voice recorder: record to the limit, play back, keep or discard; empty name; mic error. */
@RunWith(RobolectricTestRunner.class)
public class GravadorVeuTest {

	private GravadorVeu recorder;

	@Before
	public void setUp() {
		// The splash screen makes the folder; these tests start at the recorder.
		new File(AppConstants.audioDir).mkdirs();
		// The audio folder is created just before this, because the recorder writes into it.
		recorder = Robolectric.buildActivity(GravadorVeu.class).setup().get();
	}

	@Test
	public void recordsToTheLimitPlaysBackAndKeepsTheTake() throws IOException {
		recorder.nameInput.setText("Nana");
		recorder.primaryButton.performClick();
		// The MediaRecorder lives in a field named "recorder" inside the activity's recorder
		// object, so it is read reflectively to reach its shadow.
		MediaRecorder mic = ReflectionHelpers.getField(recorder.recorder, "recorder");
		ShadowMediaRecorder micShadow = shadowOf(mic);
		String path = AppConstants.audioDir + "/Nana.3ga";
		assertEquals(path, micShadow.getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, micShadow.getState());
		// 150000 ms is 2 min 30 s, which the limit view shows as "02:30".
		assertEquals(150000, micShadow.getMaxDuration());

		// Advancing a little past three seconds lets the update for the third second run, so the
		// elapsed view reads "00:03".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals("00:03", recorder.elapsedView.getText().toString());
		assertEquals("02:30", recorder.maxTimeView.getText().toString());

		// What the mic wrote, then its time limit.
		write(path);
		// This calls the listener the activity registered, as the mic does at its time limit. The
		// screen then reports a finished take and turns the primary button into play.
		micShadow.getInfoListener().onInfo(mic, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		assertEquals(recorder.getText(R.string.estatGravadorAudio_gravacioFinalitzadaOK), recorder.statusView.getText());
		assertEquals(recorder.getText(R.string.etq_ReproduirGravacioAudio), recorder.primaryButton.getText());

		// MediaInfo(4000, 0) gives a 4000 ms duration and no preparation delay. The limit view
		// therefore reads "00:04", and playback ends after four seconds of looper time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
		recorder.primaryButton.performClick();
		assertTrue(recorder.player.isPlaying());
		assertEquals("00:04", recorder.maxTimeView.getText().toString());
		// Four seconds of idling lets the shadow player reach the end and fire completion, which
		// restores the play label.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(recorder.player.isPlaying());
		assertEquals(recorder.getText(R.string.etq_ReproduirGravacioAudio), recorder.primaryButton.getText());

		recorder.secondaryButton.performClick();
		assertTrue(recorder.isFinishing());
		assertTrue(new File(path).exists());
	}

	@Test
	public void stopAndDiscardDeletesTheTake() throws IOException {
		recorder.nameInput.setText("Prova");
		recorder.primaryButton.performClick();
		String path = AppConstants.audioDir + "/Prova.3ga";
		write(path);
		// A second click before the limit stops the take by hand and reaches the same finished
		// state.
		recorder.primaryButton.performClick();
		assertEquals(recorder.getText(R.string.estatGravadorAudio_gravacioFinalitzadaOK), recorder.statusView.getText());

		recorder.tertiaryButton.performClick();
		assertTrue(recorder.isFinishing());
		assertFalse(new File(path).exists());
	}

	@Test
	public void aTakeThePlayerCannotOpenReturnsToThePlayButtonAndSaysSo() {
		recorder.nameInput.setText("Muda");
		recorder.primaryButton.performClick();
		// The second click stops the take; the third tries to play it.
		recorder.primaryButton.performClick();
		// Nothing was written, so the player finds no file.
		recorder.primaryButton.performClick();
		assertEquals(recorder.getText(R.string.etq_ReproduirGravacioAudio), recorder.primaryButton.getText());
		assertEquals(recorder.getText(R.string.errReproduccio), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBlankNameAsksThenRecordsUnderTheDateAndTime() {
		// A name of only spaces counts as blank, so the screen asks before recording.
		recorder.nameInput.setText("   ");
		recorder.primaryButton.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(recorder.getText(R.string.dlg_Desc_errorNomGravacio), shadowOf(dialog).getMessage());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The generated name is eight digits, an underscore, six digits and ".3ga". The path is
		// the assertion message, so a mismatch prints it.
		assertTrue(recorder.outputPath, recorder.outputPath.matches(".*/\\d{8}_\\d{6}\\.3ga"));
		// The name field is hidden once recording has started.
		assertEquals(View.GONE, recorder.nameInput.getVisibility());
	}

	@Test
	public void aMicErrorShowsTheFailureAndRetryAsksForANameAgain() {
		recorder.nameInput.setText("Nana");
		recorder.primaryButton.performClick();
		MediaRecorder mic = ReflectionHelpers.getField(recorder.recorder, "recorder");
		shadowOf(mic).getErrorListener().onError(mic, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);

		assertEquals(recorder.getText(R.string.estatGravadorAudio_gravacioFinalitzadaERROR), recorder.statusView.getText());
		// After the error the mic is released, not left recording.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mic).getState());
		recorder.primaryButton.performClick();
		// The primary button now retries, which shows the name field again.
		assertEquals(View.VISIBLE, recorder.nameInput.getVisibility());
	}

	/**
	 * Writes 2048 zero bytes, so a non-empty file exists where the mic would have written.
	 */
	private static void write(String path) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(new byte[2048]);
		}
	}
}
