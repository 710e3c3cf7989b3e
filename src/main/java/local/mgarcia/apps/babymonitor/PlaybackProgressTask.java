/*
 * An AsyncTask that moves recordings.progressDialog along by elapsed time rather than by the
 * player's position, then closes the dialog.
 */
package local.mgarcia.apps.babymonitor;

import android.os.AsyncTask;
import android.os.SystemClock;

final class PlaybackProgressTask extends AsyncTask<Integer, Integer, Void>
{
    final LlistaGravacions recordings;

    @Override
    protected final Void doInBackground(Integer... params)
    {
        // The duration is read once; after that the loop counts its own 50 ms steps, so seeking or
        // pausing the player does not change the bar.
        int duradaTotal = this.recordings.mediaPlayer.getDuration();
        int duradaActual = 0;

        while ((duradaActual <= duradaTotal) && (!this.isCancelled()))
        {
            duradaActual = duradaActual + 50;

            // Percent from elapsed time: 1500 of 3000 ms gives 50. A total of 0 ms counts as 1 ms,
            // so the bar is full at once.
            publishProgress((duradaActual * 100) / Math.max(duradaTotal, 1));

            SystemClock.sleep(50);
        }

        // A cancelled task skips the final 100. Both onPostExecute and onCancelled close the
        // dialog.
        if (!this.isCancelled())
            publishProgress(100);

        return null;
    }

    @Override
    protected final void onPostExecute(Void result)
    {
        this.dismissDialog();
    }

    @Override
    protected final void onCancelled()
    {
        this.dismissDialog();
    }

    public final void onProgressUpdate(Integer... progress)
    {
        // This runs on the UI thread. The dialog may already be gone, so it is checked before use.
        if (this.recordings.progressDialog != null)
            this.recordings.progressDialog.setProgress(progress[0]);
    }

    private void dismissDialog()
    {
        // The field is nulled after closing, so a second call, or a late progress update, does
        // nothing.
        if (this.recordings.progressDialog != null)
        {
            this.recordings.progressDialog.cancel();
            this.recordings.progressDialog.dismiss();
            this.recordings.progressDialog = null;
        }
    }

    PlaybackProgressTask(LlistaGravacions recordings)
    {
        super();
        this.recordings = recordings;
    }
}
