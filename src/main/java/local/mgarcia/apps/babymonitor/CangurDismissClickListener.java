package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class CangurDismissClickListener implements android.content.DialogInterface.OnClickListener
{
	final BMCangur cangur;
	

	CangurDismissClickListener(BMCangur cangur)
    {
        this.cangur = cangur;
    }

	/**
	 * Any button on this dialog hands off to the monitor screen's confirm handling.
	 */
	public final void onClick(DialogInterface dialog, int which)
	{
		cangur.startWatching();
	}
}
