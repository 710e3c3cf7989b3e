/*
 * Stops playback through the recorder's stopPlayer(), the same path taken when playback completes.
 */
package local.mgarcia.apps.babymonitor;

import android.view.View;

final class StopClickListener implements View.OnClickListener
{
    final GravadorVeu recorder;

    StopClickListener(GravadorVeu recorder)
    {
        this.recorder = recorder;
    }

    public final void onClick(View v)
    {
        recorder.stopPlayer();
    }
}
