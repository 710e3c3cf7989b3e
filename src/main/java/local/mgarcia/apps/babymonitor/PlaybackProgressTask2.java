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

	PlaybackProgressTask2(LlistaMusiques musiques, byte byte0)
	{
		this(musiques);
	}

	/**
	 * Advances a simulated position by 50 ms every 50 ms and reports it as a percentage of the
	 * duration. For example, with a 2000 ms track, i = 1000 gives 1000*100/2000 = 50. A track of
	 * 0 ms counts as 1 ms, so the bar is full at once.
	 */
	protected final Object doInBackground(Object aobj[])
	{
		int j;
		int i = 0;
		j = list.mediaPlayer.getDuration();
		do
		{
			if (i > j || isCancelled())
				break;
			i += 50;
			publishProgress(new Integer[] {
					Integer.valueOf((i * 100) / Math.max(j, 1))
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
		Integer ainteger[] = (Integer[])aobj;
		list.progressDialog.setProgress(ainteger[0].intValue());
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
