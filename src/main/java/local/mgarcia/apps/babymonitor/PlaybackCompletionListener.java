/*
 * When playback of a take ends, the recorder's stopPlayer() runs, the same path the stop button
 * takes.
 */
package local.mgarcia.apps.babymonitor;

import android.media.MediaPlayer;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener
{
    final GravadorVeu recorder;

    PlaybackCompletionListener(GravadorVeu recorder)
    {
        this.recorder = recorder;
    }

    public final void onCompletion(MediaPlayer mp)
    {
        recorder.stopPlayer();
    }
}
