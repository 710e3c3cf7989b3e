/*
 * Checks the name field before recording.
 */
package local.mgarcia.apps.babymonitor;

import android.view.View;

final class SaveNameClickListener implements View.OnClickListener
{
    final GravadorVeu recorder;

    SaveNameClickListener(GravadorVeu recorder)
    {
        this.recorder = recorder;
    }

    public final void onClick(View v)
    {
        String fileName = recorder.nameInput.getText().toString().trim();

        // The name is trimmed first, so a field of spaces counts as empty and shows dialog 0; any
        // other text starts the recording.
        if (fileName.length() == 0)
            recorder.showDialog(0);
        else
            recorder.startRecording();
    }
}
