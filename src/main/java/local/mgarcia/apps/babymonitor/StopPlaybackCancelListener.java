/*
 * When the playback dialog is cancelled, the progress task and the player both stop.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class StopPlaybackCancelListener implements DialogInterface.OnCancelListener
{
    final LlistaGravacions recordings;

    StopPlaybackCancelListener(LlistaGravacions recordings)
    {
        this.recordings = recordings;
    }

    public final void onCancel(DialogInterface dialog)
    {
        if (this.recordings.playTask != null)
        {
            // cancel(true) interrupts the task, but SystemClock.sleep ignores interrupts, so the
            // loop exits at its next isCancelled() check, within 50 ms.
            this.recordings.playTask.cancel(true);
            this.recordings.playTask = null;
        }

        // If the player is already idle, stop() throws, so errors are ignored.
        try
        {
            this.recordings.mediaPlayer.stop();
            this.recordings.mediaPlayer.reset();
        }
        catch (Exception e) {}
    }
}
