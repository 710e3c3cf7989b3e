/*
 * On confirm, renames the recording at recordings.selectedPosition to the text typed in the
 * dialog's dialog_text field.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import local.mgarcia.apps.babymonitor.demo.R;

final class RenameConfirmListener implements DialogInterface.OnClickListener
{
    final LlistaGravacions recordings;
    private final View dialogView;

    RenameConfirmListener(LlistaGravacions recordings, View dialogView)
    {
        this.recordings = recordings;
        this.dialogView = dialogView;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        EditText editText = (EditText) dialogView.findViewById(R.id.dialog_text);
        // Because of the short-circuit &&, an empty entry never reaches renameRecording and shows
        // the error toast. Text is not trimmed, so spaces alone pass. On success the list reloads
        // to show the new name.
        if (!((editText.getText().toString().equalsIgnoreCase(""))) && (LlistaGravacions.renameRecording(this.recordings, this.recordings.selectedPosition, editText.getText().toString())))
        {
            Toast toast = Toast.makeText(this.recordings.getApplicationContext(), R.string.fitxerRenombratOK, Toast.LENGTH_SHORT);
            toast.show();
            this.recordings.loadRecordings();
        }
        else
        {
            Toast toast = Toast.makeText(this.recordings.getApplicationContext(), R.string.fitxerRenombratError, Toast.LENGTH_SHORT);
            toast.show();
        }
    }
}
