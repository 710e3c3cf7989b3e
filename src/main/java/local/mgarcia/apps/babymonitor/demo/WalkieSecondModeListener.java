/*
 * Works like the first walkie listener but uses ServeiWalkieTalkie.modeSender. The unbind also
 * runs when the demo reminder blocks the launch.
 */
package local.mgarcia.apps.babymonitor.demo;

import android.view.View;

import local.mgarcia.apps.babymonitor.BMWalkieTalkie;
import local.mgarcia.apps.babymonitor.ServeiWalkieTalkie;

final class WalkieSecondModeListener implements View.OnClickListener
{
	final MenuBabyMonitor menu;
	WalkieSecondModeListener(MenuBabyMonitor menu) { this.menu = menu; }

	@Override
	public final void onClick(View v)
	{
		menu.startModeActivity(BMWalkieTalkie.class, ServeiWalkieTalkie.modeSender);
		try
		{
			menu.unbindService(menu.walkieConnection);
		}
		catch(Exception ignore) {}
	}
}
