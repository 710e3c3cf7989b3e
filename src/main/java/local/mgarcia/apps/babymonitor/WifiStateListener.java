/*
 * Listens for Wi-Fi state changes and, on state 2, finishes a pending wait by closing the wait
 * dialog and starting the connection.
 */
package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.netstate.StateListener;

final class WifiStateListener implements StateListener {
   final BMWalkieTalkie talkie;

   WifiStateListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onStateChanged(int newState) {
      switch(newState) {
      case 2:
         // Acts only while wifiWaitDialog is set, so a state 2 report with no wait dialog is
         // ignored; the dialog is dismissed before startConnection runs.
         if(this.talkie.wifiWaitDialog != null) {
            this.talkie.dismissWifiDialog();
            this.talkie.startConnection();
         }
         break;
      default:
         break;
      }
   }
}
