/*
 * Stops the progress task and the player when the dialog button is pressed.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class StopPlaybackClickListener implements DialogInterface.OnClickListener
{
    final LlistaGravacions recordings;

    StopPlaybackClickListener(LlistaGravacions recordings)
    {
        this.recordings = recordings;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        if (this.recordings.playTask != null)
        {
            // The task is nulled after cancelling, so a later cancel of the dialog skips it.
            this.recordings.playTask.cancel(true);
            this.recordings.playTask = null;
        }
        // If the player is already idle, stop() throws, so errors are ignored, as on the cancel
        // path.
        try
        {
            this.recordings.mediaPlayer.stop();
            this.recordings.mediaPlayer.reset();
        }
        catch (Exception e) {}
    }
}
