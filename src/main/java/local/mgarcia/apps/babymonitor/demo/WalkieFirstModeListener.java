/*
 * Starts BMWalkieTalkie in ServeiWalkieTalkie.modeListener through the demo gate, then unbinds the
 * menu from the walkie service. If no binding exists, the unbind throws and the exception is
 * ignored.
 */
package local.mgarcia.apps.babymonitor.demo;

import android.view.View;

import local.mgarcia.apps.babymonitor.BMWalkieTalkie;
import local.mgarcia.apps.babymonitor.ServeiWalkieTalkie;

final class WalkieFirstModeListener implements View.OnClickListener
{
	final MenuBabyMonitor menu;
	WalkieFirstModeListener(MenuBabyMonitor menu) { this.menu = menu; }

	@Override
	public final void onClick(View v)
	{
		menu.startModeActivity(BMWalkieTalkie.class, ServeiWalkieTalkie.modeListener);
		try
		{
			menu.unbindService(menu.walkieConnection);
		}
		catch(Exception ignore) {}
	}
}
