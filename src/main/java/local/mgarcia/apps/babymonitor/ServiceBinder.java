/*
 * Binder returned to bound clients so they can reach the running service object directly through
 * getService.
 */
package local.mgarcia.apps.babymonitor;

import android.os.Binder;

public final class ServiceBinder extends Binder
{
	final ServeiCangur service;

	public ServiceBinder(ServeiCangur serveicangur)
	{
		service = serveicangur;
	}

	public final ServeiCangur getService()
	{
		return service;
	}
}
