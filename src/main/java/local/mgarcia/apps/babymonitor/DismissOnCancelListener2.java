/*
 * One of several cancel handlers with the same body; the activity captured at construction is the
 * one passed to the static helper.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

/**
 * Cancel handler that only forwards to BMWalkieTalkie.disconnectLink.
 */
final class DismissOnCancelListener2 implements DialogInterface.OnCancelListener {
   final BMWalkieTalkie talkie;

   DismissOnCancelListener2(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      BMWalkieTalkie.disconnectLink(this.talkie);
   }
}
