/*
 * Continue button of the demo reminder: it only resets the session counter, so the next launch
 * passes through startModeActivity.
 */
package local.mgarcia.apps.babymonitor.demo;

final class ReminderContinueListener implements android.content.DialogInterface.OnClickListener
{
	final MenuBabyMonitor menu;
	ReminderContinueListener(MenuBabyMonitor menu) { this.menu = menu; }

	@Override
	public final void onClick(android.content.DialogInterface dialog, int which)
	{
		BabyMonitorApp.resetSessionCount();
	}
}
