/*
 * On confirm, removes the recording at recordings.selectedPosition through
 * LlistaGravacions.deleteRecording and tells the user the outcome with a short toast.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;
import android.widget.Toast;

import local.mgarcia.apps.babymonitor.demo.R;

final class DeleteConfirmListener implements DialogInterface.OnClickListener
{
    final LlistaGravacions recordings;

    DeleteConfirmListener(LlistaGravacions recordings)
    {
        this.recordings = recordings;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        // Segur de què es vol esborrar el fitxer seleccionat?
        if (LlistaGravacions.deleteRecording(this.recordings, this.recordings.selectedPosition))
        {
            Toast toast = Toast.makeText(this.recordings.getApplicationContext(),
                R.string.fitxerEliminatOK, Toast.LENGTH_SHORT);
            toast.show();
            // The list is reloaded only on success, so the deleted entry disappears and the
            // positions behind it shift; after a failure the list stays as it was.
            this.recordings.loadRecordings();
        }
        else
        {
            Toast toast = Toast.makeText(this.recordings.getApplicationContext(),
                R.string.fitxerEliminatError, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
