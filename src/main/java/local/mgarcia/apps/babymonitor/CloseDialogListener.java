/*
 * A dialog button handler that closes the dialog held in recordings.dialog, if there is one.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class CloseDialogListener implements DialogInterface.OnClickListener
{
    final LlistaGravacions recordings;

    CloseDialogListener(LlistaGravacions recordings)
    {
        this.recordings = recordings;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        // The dialog is cancelled, dismissed and then cleared, so a second click, or later code
        // that checks the field, finds null.
        if (this.recordings.dialog != null)
        {
            this.recordings.dialog.cancel();
            this.recordings.dialog.dismiss();
            this.recordings.dialog = null;
        }
    }
}
