package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

/**
 * Click handler that only forwards to BMWalkieTalkie.disconnectLink on the owning activity.
 */
final class DismissOnClickListener implements DialogInterface.OnClickListener {
   final BMWalkieTalkie talkie;

   DismissOnClickListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onClick(DialogInterface dialog, int whichButton) {
      BMWalkieTalkie.disconnectLink(this.talkie);
   }
}
