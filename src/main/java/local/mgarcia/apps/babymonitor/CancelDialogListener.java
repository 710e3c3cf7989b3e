/*
 * Handles a dialog button click by doing nothing; it only keeps the LlistaGravacions screen it was
 * made for.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener
{
    final LlistaGravacions recordings;

    CancelDialogListener(LlistaGravacions recordings)
    {
        this.recordings = recordings;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
    }
}
