/*
 * Cancel handler that stops wifiMonitor first, so monitoring has ended before the static
 * disconnectLink helper drops the link.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

/**
 * Releases the connection manager before calling disconnectLink.
 */
final class ReleaseOnCancelListener implements DialogInterface.OnCancelListener {
   final BMWalkieTalkie talkie;

   ReleaseOnCancelListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      this.talkie.wifiMonitor.stop();
      BMWalkieTalkie.disconnectLink(this.talkie);
   }
}
