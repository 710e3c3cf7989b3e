package local.mgarcia.apps.babymonitor;

import android.os.AsyncTask;
import android.os.SystemClock;

final class PlaybackProgressTask2 extends AsyncTask
{

	final LlistaMusiques list;

	PlaybackProgressTask2(LlistaMusiques musiques)
	{
		list = musiques;
	}

	/**
	 * Advances a simulated position by 50 ms every 50 ms and reports it as a percentage of the
	 * duration. For example, with a 2000 ms track, position 1000 gives 1000*100/2000 = 50. A track of
	 * 0 ms counts as 1 ms, so the bar is full at once.
	 */
	protected final Object doInBackground(Object aobj[])
	{
		int duration;
		int position = 0;
		duration = list.mediaPlayer.getDuration();
		do
		{
			if (position > duration || isCancelled())
				break;
			position += 50;
			publishProgress(new Integer[] {
					Integer.valueOf((position * 100) / Math.max(duration, 1))
			});
			SystemClock.sleep(50L);
		} while (true);
		// The final 100 is sent only when the loop ends without cancellation.
		if (!isCancelled())
			publishProgress(new Integer[] {
				Integer.valueOf(100)
			});
		return null;
	}

	protected final void onCancelled()
	{
		dismissProgressDialog();
	}

	protected final void onPostExecute(Object obj)
	{
		dismissProgressDialog();
	}

	public final void onProgressUpdate(Object aobj[])
	{
		Integer percent[] = (Integer[])aobj;
		list.progressDialog.setProgress(percent[0].intValue());
	}
	
	/**
	 * Both onCancelled and onPostExecute call this. Clearing the field makes a second call do
	 * nothing.
	 */
	private void dismissProgressDialog()
	{
		if (list.progressDialog != null)
		{
			list.progressDialog.cancel();
			list.progressDialog.dismiss();
			list.progressDialog = null;
		}
	}
}
