/*
 * Handles the rate button on FiAnormal: decodes a Base64 string, different from the buy one, into
 * a URI and opens it with ACTION_VIEW. The screen finishes even if the launch throws.
 */
package local.mgarcia.apps.babymonitor.demo;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class RateClickListener implements View.OnClickListener
{
	final FiAnormal activity;
	RateClickListener(FiAnormal activity) { this.activity = activity; }

	@Override
	public final void onClick(View v)
	{
		try
		{
			Uri mu = Uri.parse(new String(local.mgarcia.apps.a.Base64Codec.decode("bWFya2V0Oi8vZGV0YWlscz9pZD1sb2NhbC5tZ2FyY2lhLmFwcHMuYmFieW1vbml0b3IuZGVtbw==")));
			Intent u = new Intent(Intent.ACTION_VIEW, mu);
			activity.startActivity(u);
		}
		catch(Exception ignore) {}
		activity.finish();
	}
}
