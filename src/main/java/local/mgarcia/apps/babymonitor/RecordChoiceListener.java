package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.b.RecorderListener;

/**
 * Action 0 starts recording; any other value ends it.
 */
final class RecordChoiceListener implements RecorderListener
{
    final GravadorVeu recorder;

    RecordChoiceListener(GravadorVeu recorder)
    {
        this.recorder = recorder;
    }

    public final void onEvent(int action)
    {
        if (action == 0)
            recorder.startRecording();
        else
            recorder.finishRecording();
    }
}
