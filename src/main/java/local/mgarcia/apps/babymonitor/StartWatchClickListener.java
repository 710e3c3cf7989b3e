package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class StartWatchClickListener implements android.content.DialogInterface.OnClickListener
{
	/**
	 * The screen that is armed. startWatching itself checks again that the service is bound and
	 * idle.
	 */
	final BMCangur cangur;
	

	StartWatchClickListener(BMCangur cangur)
    {
        this.cangur = cangur;
    }

	/**
	 * The button arms the monitoring, now or after the start delay, despite the missing number.
	 */
	public final void onClick(DialogInterface dialog, int which)
	{
		cangur.startWatching();
	}
}
