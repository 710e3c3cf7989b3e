package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

/**
 * Releases everything and silences the pending alert, then closes the reconnect dialog and refreshes the
 * view.
 */
final class StopSessionListener implements DialogInterface.OnClickListener {
   final BMWalkieTalkie talkie;

   StopSessionListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onClick(DialogInterface dialog, int whichButton) {
      if(this.talkie.service != null) {
         this.talkie.service.releaseAll();
         this.talkie.service.stopAlarm();
      }

      // The dialog and view are updated even when there is no service.
      this.talkie.dismissReconnectDialog();
      this.talkie.updateViewState();
   }
}
