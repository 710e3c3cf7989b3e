/*
 * When a recording finishes playing, the shared player is stopped and reset to idle so that a new
 * data source can be set for the next one.
 */
package local.mgarcia.apps.babymonitor;

import android.media.MediaPlayer;

final class StopOnCompletionListener implements MediaPlayer.OnCompletionListener
{
    final LlistaGravacions recordings;

    StopOnCompletionListener(LlistaGravacions recordings)
    {
        this.recordings = recordings;
    }

    public final void onCompletion(MediaPlayer mp)
    {
        this.recordings.mediaPlayer.stop();
        this.recordings.mediaPlayer.reset();
    }
}
