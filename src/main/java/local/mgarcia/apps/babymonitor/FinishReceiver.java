/*
 * Finishes the BMWalkieTalkie activity it was built with on any broadcast it receives; the intent
 * is ignored, so which broadcasts end the activity depends only on how the receiver is registered.
 */
package local.mgarcia.apps.babymonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class FinishReceiver extends BroadcastReceiver
{
	final BMWalkieTalkie walkie;
	
	FinishReceiver(final BMWalkieTalkie bmWalkieTalkie)
	{
		super();
		walkie = bmWalkieTalkie;
	}

	@Override
    public final void onReceive(final Context context, final Intent intent)
	{	
		walkie.finish();
	}	
}
