/*
 * Opens Contactar from a button of MenuBabyMonitor's about dialog. Unlike the action bar contact
 * option, it calls startActivity directly, so the demo session gate is not applied.
 */
package local.mgarcia.apps.babymonitor.demo;

import android.content.Intent;

final class ContactDialogListener implements android.content.DialogInterface.OnClickListener
{
	final MenuBabyMonitor menu;
	ContactDialogListener(MenuBabyMonitor menu) { this.menu = menu; }

	@Override
	public final void onClick(android.content.DialogInterface dialog, int which)
	{
		Intent z = new Intent();
		z.setClass(menu, local.mgarcia.apps.babymonitor.Contactar.class);
		menu.startActivity(z);
	}
}
