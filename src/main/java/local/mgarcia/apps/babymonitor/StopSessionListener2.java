package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

/**
 * Silences the pending alert and shows a fresh reconnect dialog, but only with a service.
 */
final class StopSessionListener2 implements DialogInterface.OnClickListener {
   final BMWalkieTalkie talkie;

   StopSessionListener2(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onClick(DialogInterface dialog, int whichButton) {
      if(this.talkie.service != null) {
         this.talkie.service.stopAlarm();
         this.talkie.dismissReconnectDialog();
         this.talkie.showReconnectDialog();
      }
   }
}
