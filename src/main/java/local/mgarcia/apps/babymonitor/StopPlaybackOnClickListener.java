/*
 * On the dialog's stop button, cancels and clears the progress task, then stops and resets the
 * media player. Failures such as calling stop on an unprepared player are swallowed.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class StopPlaybackOnClickListener implements android.content.DialogInterface.OnClickListener
{

	final LlistaMusiques list;

    StopPlaybackOnClickListener(LlistaMusiques musiques)
    {
        list = musiques;
    }

	public final void onClick(DialogInterface dialog, int which)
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
