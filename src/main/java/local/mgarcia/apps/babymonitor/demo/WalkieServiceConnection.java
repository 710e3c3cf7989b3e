/*
 * Receives the binding that MenuBabyMonitor requests in onResume and stores the service on the
 * menu. A link state other than 0 marks the walkie as busy: sender mode sets walkieActive, and any
 * other mode sets cangurActive. updateButtons then hides the conflicting modes. A disconnect only
 * clears the service reference and leaves the flags and buttons unchanged.
 */
package local.mgarcia.apps.babymonitor.demo;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import local.mgarcia.apps.babymonitor.ServeiWalkieTalkie;
import local.mgarcia.apps.babymonitor.ServiceBinder2;

final class WalkieServiceConnection implements ServiceConnection
{
	final MenuBabyMonitor menu;
	WalkieServiceConnection(MenuBabyMonitor menu) { this.menu = menu; }

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		menu.walkieService = ((ServiceBinder2) service).getService();
		if(menu.walkieService.getLinkState() != 0)
		{
			if(menu.walkieService.getMode() == ServeiWalkieTalkie.modeSender)
				menu.walkieActive = true;
			else
				menu.cangurActive = true;
		}
		menu.updateButtons();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		menu.walkieService = null;
	}
}
