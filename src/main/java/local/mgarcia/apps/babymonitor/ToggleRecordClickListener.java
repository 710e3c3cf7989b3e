/*
 * Ends the current recording by calling the recorder's finishRecording().
 */
package local.mgarcia.apps.babymonitor;

import android.view.View;

final class ToggleRecordClickListener implements View.OnClickListener
{
    final GravadorVeu recorder;

    ToggleRecordClickListener(GravadorVeu recorder)
    {
        this.recorder = recorder;
    }

    public final void onClick(View v)
    {
        recorder.finishRecording();
    }
}
