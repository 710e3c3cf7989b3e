/*
 * Runs once in the background and first waits 12534 ms. It then compares the time of a named entry
 * inside the installed package file with a timestamp stored in AppConstants. If the two differ by
 * less than 72320000 ms, the thread just ends. Otherwise, or if any step throws, it stops the
 * service and posts message 10 to the service handler, unless the wait was interrupted.
 */
package local.mgarcia.apps.babymonitor;

import android.content.ContextWrapper;

import java.io.IOException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import local.mgarcia.apps.a.AppPackageInfo;
import local.mgarcia.apps.a.Base64Codec;

final class IntegrityCheckThread extends Thread
{
	private ContextWrapper context;

	final ServeiCangur service;
	public long fileTimestamp = 32642L;
	public long storedTimestamp = 17883L;
	public long difference = 1000L * storedTimestamp;
	public boolean mismatch = (fileTimestamp == 3L);

	public IntegrityCheckThread(ServeiCangur serveicangur, ContextWrapper contextwrapper)
	{
		super();
		service = serveicangur;
		context = contextwrapper;
	}

	public final void run()
	{
		boolean interrupted = false;
		AppPackageInfo packageinfo = new AppPackageInfo(context);
		mismatch = AppConstants.encodedStrings[2] != packageinfo.getApkPath();
		try
		{
			Base64Codec.decode(AppConstants.encodedStrings[0]);
		}
		catch (IOException ioexception) { }
		try
		{
            // An interrupted sleep sets the flag that skips both the comparison and the shutdown
            // below.
            Thread.sleep(12534L);
        }
		catch (InterruptedException firstexception)
		{
			interrupted = true;
		}
		catch (Exception secondException)
		{
            // ignore
        }		
		
		try
		{
			if (!interrupted)
			{
				String s = new String(Base64Codec.decode("Y2xhc3Nlcy5kZXg="));
				ZipFile zipfile = new ZipFile(packageinfo.getApkPath());
				ZipEntry zipentry = zipfile.getEntry(s);
				long l = zipentry.getTime();
				// The stored value is picked by version code at index (20 + versionCode) % 20, so
				// version code 3 reads entry 3 and version code 25 reads entry 5.
				String s1 = new String(Base64Codec.decode(AppConstants.encodedStrings[(20 + packageinfo.getVersionCode()) % 20]));
				zipfile.close();
				fileTimestamp = (new Date(l)).getTime();
				storedTimestamp = Long.parseLong(s1);
				// This is an absolute difference. If the two times are equal, difference keeps its
				// initial 1000 * 17883 = 17883000, which is below the limit, so the thread
				// returns.
				if (fileTimestamp > storedTimestamp)
					difference = fileTimestamp - storedTimestamp;
				if (storedTimestamp > fileTimestamp)
					difference = storedTimestamp - fileTimestamp;
				if (difference < 72320000L)
					return;
			}
		}
		catch (Exception exception) { }
		// Reached on a large difference or on any exception, for example a missing entry making
		// getTime throw or a stored value that does not parse.
		if (!currentThread().isInterrupted() && !interrupted)
		{
			service.stopAll();
			if (service.handler != null)
				service.handler.obtainMessage(10).sendToTarget();
		}
	}
}
