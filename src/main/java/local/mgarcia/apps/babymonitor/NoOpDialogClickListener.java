/*
 * Does nothing when clicked, so pressing the button only closes the dialog.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class NoOpDialogClickListener implements android.content.DialogInterface.OnClickListener
{
	final LlistaMusiques list;

    NoOpDialogClickListener(LlistaMusiques musiques)
    {
        list = musiques;
    }

	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
