/*
 * Cancel handler built on an activity; the view refresh runs after disconnectLink, so it sees the
 * state the teardown leaves behind.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

/**
 * Calls disconnectLink, then refreshes the view state.
 */
final class DismissAndCloseOnCancelListener implements DialogInterface.OnCancelListener {
   final BMWalkieTalkie talkie;

   DismissAndCloseOnCancelListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      BMWalkieTalkie.disconnectLink(this.talkie);
      this.talkie.updateViewState();
   }
}
