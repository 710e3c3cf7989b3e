/*
 * On dialog cancel, stops video on the service, passing true, when a service exists; with no
 * service, cancelling has no effect.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class PauseOnCancelListener implements DialogInterface.OnCancelListener {
   final BMWalkieTalkie talkie;

   PauseOnCancelListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      if(this.talkie.service != null) {
         this.talkie.service.stopVideo(true);
      }
   }
}
