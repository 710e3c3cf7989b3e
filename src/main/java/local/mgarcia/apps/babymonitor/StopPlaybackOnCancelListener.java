/*
 * When the playback dialog is cancelled, cancels and clears the progress task, then stops and
 * resets the list's media player, ignoring any exception these calls throw.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class StopPlaybackOnCancelListener implements android.content.DialogInterface.OnCancelListener
{
	final LlistaMusiques list;

    StopPlaybackOnCancelListener(LlistaMusiques musiques)
    {
        list = musiques;
    }

	public final void onCancel(DialogInterface dialog)
	{
		if (list.playTask != null)
		{
			list.playTask.cancel(true);
			list.playTask = null;
		}
		try
		{
			list.mediaPlayer.stop();
			list.mediaPlayer.reset();
		}
		catch (Exception exception) { }
	}
}
