/*
 * Advances the playback display once a second: it adds 1 to the bar, shows that count as elapsed
 * seconds, and reposts timerRunnable for the next tick.
 */
package local.mgarcia.apps.babymonitor;

final class ProgressTicker implements Runnable
{
    final GravadorVeu recorder;

    ProgressTicker(GravadorVeu recorder)
    {
        this.recorder = recorder;
    }

    public final void run()
    {
        recorder.progressBar.setProgress(recorder.progressBar.getProgress() + 1);
        recorder.showElapsed(recorder.progressBar.getProgress());
        recorder.handler.postDelayed(recorder.timerRunnable, 1000);
    }
}
