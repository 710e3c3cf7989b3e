/*
 * Rate button of the about dialog. It reads the static MenuBabyMonitor.demoMode to choose between
 * two Base64-encoded URIs: the demo one matches RateClickListener and the other matches the buy
 * URI. It then opens the chosen URI with ACTION_VIEW and ignores any failure.
 */
package local.mgarcia.apps.babymonitor.demo;

import android.content.Intent;
import android.net.Uri;

final class RateDialogListener implements android.content.DialogInterface.OnClickListener
{
	final MenuBabyMonitor menu;
	RateDialogListener(MenuBabyMonitor menu) { this.menu = menu; }

	@Override
	public final void onClick(android.content.DialogInterface dialog, int which)
	{
		try
		{
			Uri mu;
			if(MenuBabyMonitor.demoMode)
				mu = Uri.parse(new String(local.mgarcia.apps.a.Base64Codec.decode("bWFya2V0Oi8vZGV0YWlscz9pZD1sb2NhbC5tZ2FyY2lhLmFwcHMuYmFieW1vbml0b3IuZGVtbw==")));
			else
				mu = Uri.parse(new String(local.mgarcia.apps.a.Base64Codec.decode("bWFya2V0Oi8vZGV0YWlscz9pZD1sb2NhbC5tZ2FyY2lhLmFwcHMuYmFieW1vbml0b3IuZnVsbA==")));

			Intent u = new Intent(Intent.ACTION_VIEW, mu);
			menu.startActivity(u);
		}
		catch(Exception ignore) {}
	}
}
