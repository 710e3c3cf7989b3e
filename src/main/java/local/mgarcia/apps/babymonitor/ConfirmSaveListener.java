package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

/**
 * The dialog's confirm button starts the recording under a date-and-time name.
 */
final class ConfirmSaveListener implements DialogInterface.OnClickListener
{
    final GravadorVeu recorder;

    ConfirmSaveListener(GravadorVeu recorder)
    {
        this.recorder = recorder;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        recorder.startRecording();
    }
}
