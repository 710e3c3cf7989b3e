package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

/**
 * Calls access$3000 first, then stops discovery.
 */
final class DismissAndResetListener implements DialogInterface.OnClickListener {
   final BMWalkieTalkie talkie;

   DismissAndResetListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onClick(DialogInterface dialog, int whichButton) {
      BMWalkieTalkie.access$3000(this.talkie);
      this.talkie.stopDiscovery();
   }
}
