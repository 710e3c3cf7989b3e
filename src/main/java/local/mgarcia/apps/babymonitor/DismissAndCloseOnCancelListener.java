package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

/**
 * Calls access$3000, then refreshes the view state.
 */
final class DismissAndCloseOnCancelListener implements DialogInterface.OnCancelListener {
   final BMWalkieTalkie talkie;

   DismissAndCloseOnCancelListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      BMWalkieTalkie.access$3000(this.talkie);
      this.talkie.updateViewState();
   }
}
