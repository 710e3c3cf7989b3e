/*
 * Finishes the GravadorVeu screen; unlike ExitRecorderClickListener, it never deletes the
 * recorder's output file.
 */
package local.mgarcia.apps.babymonitor;

import android.view.View;

final class CloseRecorderClickListener implements View.OnClickListener
{
    final GravadorVeu recorder;

    CloseRecorderClickListener(GravadorVeu recorder)
    {
        this.recorder = recorder;
    }

    public final void onClick(View v)
    {
        recorder.finish();
    }
}
