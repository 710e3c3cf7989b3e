/*
 * Broadcast receiver that finishes the BMCangur activity it was built with on any broadcast it
 * receives, without looking at the intent.
 */
package local.mgarcia.apps.babymonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class FinishReceiver2 extends BroadcastReceiver {
   final BMCangur cangur;

   FinishReceiver2(BMCangur cangur) {
      super();
      this.cangur = cangur;
   }

   @Override
   public final void onReceive(Context context, Intent intent) {
      this.cangur.finish();
   }
}
