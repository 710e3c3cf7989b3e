/*
 * Plays back the recorder's outputPath take.
 */
package local.mgarcia.apps.babymonitor;

import android.media.AudioManager;
import android.view.View;
import android.widget.Toast;

import local.mgarcia.apps.babymonitor.demo.R;

final class PlayClickListener implements View.OnClickListener
{
    final GravadorVeu recorder;

    PlayClickListener(GravadorVeu recorder)
    {
        this.recorder = recorder;
    }

    /**
     * It sets state 2 and refreshes the UI, prepares the player, resets the progress display,
     * shows the duration, starts playback and schedules the one-second ticker.
     */
    public final void onClick(View v)
    {
        recorder.state = 2;
        recorder.updateUi();
        try
        {
            // stop() throws when the player is idle, so errors are ignored; either way the player
            // reaches reset before setDataSource.
            recorder.player.stop();
            recorder.player.reset();
        }
        catch (Exception e) {}
        try
        {
            recorder.player.setDataSource(recorder.outputPath);
            recorder.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            recorder.player.setOnCompletionListener(recorder.completionListener);
            recorder.player.prepare();
            recorder.progressBar.setProgress(0);
            recorder.showElapsed(0);
            // The duration is in milliseconds and is cut to whole seconds: 7500 ms shows 7.
            recorder.showMaxTime(recorder.player.getDuration() / 1000);
            recorder.player.start();
            recorder.handler.postDelayed(recorder.timerRunnable, 1000);
        }
        catch (Exception e)
        {
            // A missing or unreadable take leaves the player idle for the next tap, goes back to
            // the finished screen, and is told to the user.
            recorder.player.reset();
            recorder.stopPlayer();
            Toast.makeText(recorder.getApplicationContext(), R.string.errReproduccio, Toast.LENGTH_SHORT).show();
        }
    }
}
