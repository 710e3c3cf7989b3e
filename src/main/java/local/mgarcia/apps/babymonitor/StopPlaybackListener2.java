package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

/**
 * Silences the alert only when the service exists and has one pending.
 */
final class StopPlaybackListener2 implements DialogInterface.OnClickListener {
   final BMWalkieTalkie talkie;

   StopPlaybackListener2(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onClick(DialogInterface dialog, int whichButton) {
      // The null check covers clicks that arrive before the service is bound or after it is
      // released.
      if(this.talkie.service != null && this.talkie.service.isPendingPlay()) {
         this.talkie.service.stopAlarm();
      }
   }
}
