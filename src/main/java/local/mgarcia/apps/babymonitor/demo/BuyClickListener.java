/*
 * Handles the buy button on FiAnormal: decodes a Base64 string into a URI and opens it with
 * ACTION_VIEW. The screen finishes whether or not the launch succeeded, because any exception is
 * swallowed.
 */
package local.mgarcia.apps.babymonitor.demo;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class BuyClickListener implements View.OnClickListener
{
	final FiAnormal activity;
	BuyClickListener(FiAnormal activity) { this.activity = activity; }

	@Override
	public final void onClick(View v)
	{
		try
		{
			Uri mu = Uri.parse(new String(local.mgarcia.apps.a.Base64Codec.decode("bWFya2V0Oi8vZGV0YWlscz9pZD1sb2NhbC5tZ2FyY2lhLmFwcHMuYmFieW1vbml0b3IuZnVsbA==")));
			Intent u = new Intent(Intent.ACTION_VIEW, mu);
			activity.startActivity(u);
		}
		catch(Exception ignore) {}
		activity.finish();
	}
}
