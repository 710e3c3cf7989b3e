package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

/**
 * The dialog's confirm button saves the recording.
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
        recorder.saveVideo();
    }
}
