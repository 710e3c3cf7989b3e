/*
 * Handles a dialog button for GravadorVeu by doing nothing; it only keeps the recorder it was made
 * for.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class DismissRecorderDialogListener implements DialogInterface.OnClickListener
{
    final GravadorVeu recorder;

    DismissRecorderDialogListener(GravadorVeu recorder)
    {
        this.recorder = recorder;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
    }
}
