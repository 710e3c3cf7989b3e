/*
 * Buy button of the demo reminder: resets the session counter so the next mode launch is allowed,
 * then opens the buy page.
 */
package local.mgarcia.apps.babymonitor.demo;

final class ReminderBuyListener implements android.content.DialogInterface.OnClickListener
{
	final MenuBabyMonitor menu;
	ReminderBuyListener(MenuBabyMonitor menu) { this.menu = menu; }

	@Override
	public final void onClick(android.content.DialogInterface dialog, int which)
	{
		BabyMonitorApp.resetSessionCount();
		menu.openBuyPage();
	}
}
