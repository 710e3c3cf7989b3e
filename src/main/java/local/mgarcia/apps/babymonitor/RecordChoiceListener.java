package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.b.RecorderListener;

/**
 * Action 0 (an error) marks the recording as failed; any other value ends it.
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
            recorder.recordingFailed();
        else
            recorder.finishRecording();
    }
}
