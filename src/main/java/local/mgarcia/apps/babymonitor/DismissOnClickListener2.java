/*
 * Button handler with the same body as DismissOnClickListener3; the pressed button's index is
 * ignored, so any button it is attached to disconnects.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

/**
 * Click handler that only forwards to BMWalkieTalkie.disconnectLink.
 */
final class DismissOnClickListener2 implements DialogInterface.OnClickListener {
   final BMWalkieTalkie talkie;

   DismissOnClickListener2(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onClick(DialogInterface dialog, int whichButton) {
      BMWalkieTalkie.disconnectLink(this.talkie);
   }
}
