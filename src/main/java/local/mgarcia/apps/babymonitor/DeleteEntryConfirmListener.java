/*
 * Handles the confirm button of the delete dialog. It removes the selected entry and reloads the
 * playlist, or shows a short error toast if removal fails.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;
import android.widget.Toast;

import local.mgarcia.apps.babymonitor.demo.R;

final class DeleteEntryConfirmListener implements android.content.DialogInterface.OnClickListener
{

	final LlistaMusiques list;

    DeleteEntryConfirmListener(LlistaMusiques musiques)
    {
        list = musiques;
    }

	public final void onClick(DialogInterface dialog, int which)
	{
		if (LlistaMusiques.removeSelectedMusic(list))
			list.loadPlaylist();
		else
			Toast.makeText(list.getApplicationContext(), R.string.elementLlistaEliminatError, Toast.LENGTH_SHORT).show();
	}
}
