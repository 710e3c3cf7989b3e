/*
 * Dialog callback that ignores the result it receives and always shows the menu help
 * ConfirmDialog; LicenseCallback chains it after NoveltiesDialog.
 */
package local.mgarcia.apps.babymonitor.demo;

import local.mgarcia.apps.dialogs.ConfirmDialog;
import local.mgarcia.apps.dialogs.DialogCallback;

final class HelpCallback implements DialogCallback
{
	final MenuBabyMonitor menu;
	HelpCallback(MenuBabyMonitor menu) { this.menu = menu; }

	@Override
	public final void onResult(int result)
	{
		ConfirmDialog ajuda = new ConfirmDialog(menu, false);
		ajuda.show(R.string.dlg_Titol_AjudaMenu, R.string.dlg_Desc_AjudaMenu, "menu.ajuda");
	}
}
