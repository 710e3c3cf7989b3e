/*
 * Receives the EulaDialog result. Only results 3 and 0 go on to show NoveltiesDialog, which then
 * hands its own result to HelpCallback.
 */
package local.mgarcia.apps.babymonitor.demo;

import local.mgarcia.apps.dialogs.DialogCallback;
import local.mgarcia.apps.dialogs.NoveltiesDialog;

final class LicenseCallback implements DialogCallback
{
	final MenuBabyMonitor menu;
	LicenseCallback(MenuBabyMonitor menu) { this.menu = menu; }

	@Override
	public final void onResult(int result)
	{
		if(result == 3 || result == 0)
		{
			NoveltiesDialog dialeg = new NoveltiesDialog(menu, new HelpCallback(menu));
			dialeg.show();
		}
	}
}
