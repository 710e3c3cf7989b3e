/*
 * Returns from FiAnormal to MenuBabyMonitor, then finishes this screen. FLAG_ACTIVITY_CLEAR_TOP
 * reuses a menu already in the task by clearing the activities above it.
 */
package local.mgarcia.apps.babymonitor.demo;

import android.content.Intent;
import android.view.View;

final class ContinueClickListener implements View.OnClickListener
{
	final FiAnormal activity;
	ContinueClickListener(FiAnormal activity) { this.activity = activity; }

	@Override
	public final void onClick(View v)
	{
		Intent i = new Intent();
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.setClass(activity, MenuBabyMonitor.class);
		activity.startActivity(i);
		activity.finish();
	}
}
