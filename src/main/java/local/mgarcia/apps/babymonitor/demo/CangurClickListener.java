/*
 * Forwards the click to MenuBabyMonitor.startModeActivity for BMCangur with mode 0, so the demo
 * session gate applies.
 */
package local.mgarcia.apps.babymonitor.demo;

import android.view.View;

final class CangurClickListener implements View.OnClickListener
{
	final MenuBabyMonitor menu;
	CangurClickListener(MenuBabyMonitor menu) { this.menu = menu; }

	@Override
	public final void onClick(View v)
	{
		menu.startModeActivity(local.mgarcia.apps.babymonitor.BMCangur.class, 0);
	}
}
