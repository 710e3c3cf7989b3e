/*
 * Returns the recorder to state 0 and redraws the UI; no file is deleted and the player is not
 * stopped here.
 */
package local.mgarcia.apps.babymonitor;

import android.view.View;

final class RestartRecordingClickListener implements View.OnClickListener
{
    final GravadorVeu recorder;

    RestartRecordingClickListener(GravadorVeu recorder)
    {
        this.recorder = recorder;
    }

    public final void onClick(View v)
    {
        recorder.state = 0;
        recorder.updateUi();
    }
}
