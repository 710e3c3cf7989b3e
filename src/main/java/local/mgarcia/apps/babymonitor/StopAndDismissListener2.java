/*
 * Button handler: the settings screen is requested first, and the link is dropped after that call
 * returns.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

/**
 * Opens the Wi-Fi settings, then calls disconnectLink.
 */
final class StopAndDismissListener2 implements DialogInterface.OnClickListener {
   final BMWalkieTalkie talkie;

   StopAndDismissListener2(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onClick(DialogInterface dialog, int whichButton) {
      this.talkie.openWifiSettings();
      BMWalkieTalkie.disconnectLink(this.talkie);
   }
}
