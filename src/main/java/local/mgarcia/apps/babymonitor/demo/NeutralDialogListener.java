/*
 * Empty dialog button listener; the AlertDialog still dismisses itself after the click, so the
 * button only closes it.
 */
package local.mgarcia.apps.babymonitor.demo;

final class NeutralDialogListener implements android.content.DialogInterface.OnClickListener
{
	final MenuBabyMonitor menu;
	NeutralDialogListener(MenuBabyMonitor menu) { this.menu = menu; }

	@Override
	public final void onClick(android.content.DialogInterface dialog, int which) {}
}
