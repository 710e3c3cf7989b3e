package local.mgarcia.apps.babymonitor;

import android.view.View;

/**
 * In state 3 the temporary output file is removed before leaving.
 */
final class ExitRecorderClickListener implements View.OnClickListener
{
    final GravadorVeu recorder;

    ExitRecorderClickListener(GravadorVeu recorder)
    {
        this.recorder = recorder;
    }

    public final void onClick(View v)
    {
        if (this.recorder.state == 3)
        {
            // Now. we do not need this tmp file. delete it
            this.recorder.storage.delete(this.recorder.outputPath);
        }

        this.recorder.finish();
    }
}
