package local.mgarcia.apps.babymonitor;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Tells whether a service of this app is running, by the end of its class name.
 */
public class ServiceStatusChecker
{
	private Context context;

	public ServiceStatusChecker(Context context)
	{
		this.context = context;
	}

	public boolean isRunning(String classSuffix)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Matching is by suffix only, so any running service whose class name ends the same way
		// counts as running.
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (info.service.getClassName().endsWith(classSuffix))
				return true;
		}
		return false;
	}
}
