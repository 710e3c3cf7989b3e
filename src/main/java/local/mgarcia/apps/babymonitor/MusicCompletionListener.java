/*
 * When a music track ends, the shared player is stopped and reset to idle so that a new data
 * source can be set for the next track.
 */
package local.mgarcia.apps.babymonitor;

import android.media.MediaPlayer;

final class MusicCompletionListener implements MediaPlayer.OnCompletionListener
{
    final LlistaMusiques musics;

    MusicCompletionListener(LlistaMusiques musiques)
    {
        this.musics = musiques;
    }

    public final void onCompletion(MediaPlayer mp)
    {
        this.musics.mediaPlayer.stop();
        this.musics.mediaPlayer.reset();
    }
}
