/*
 * Dispatches clicks on the activity's control buttons by view id, mostly passing toggle states on
 * to the service.
 */
package local.mgarcia.apps.babymonitor;

import android.view.View;

import local.mgarcia.apps.babymonitor.demo.R;

final class ControlClickListener implements View.OnClickListener {
   final BMWalkieTalkie talkie;

   ControlClickListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onClick(View v) {
      switch(v.getId()) {
      case R.id.btnActivarModeVideo:
         // Without a service the video button does nothing; with one, the wait dialog is shown
         // before the request is sent.
         if(this.talkie.service != null) {
            BMWalkieTalkie.showVideoWaitDialog(this.talkie);
            this.talkie.service.requestVideo();
         }
         break;
      case R.id.btnFlash:
         if(this.talkie.service != null) {
            this.talkie.service.setFlash(this.talkie.flashToggle.isChecked());
         }

         // Runs even with no service: the flash toggle is disabled and dimmed to alpha 100 of 255,
         // and only other code can enable it again.
         this.talkie.flashToggle.setEnabled(false);
         this.talkie.flashToggle.getBackground().setAlpha(100);
         break;
      case R.id.btnMute:
         if(this.talkie.service != null) {
            // The mute state is sent to the service and then mirrored on the toggle through
            // updateToggle.
            this.talkie.service.setSessionMuted(this.talkie.muteToggle.isChecked());
            BMWalkieTalkie.updateToggle(this.talkie, this.talkie.muteToggle, this.talkie.muteToggle.isChecked());
         }
         break;
      case R.id.btnReproduir:
         if(this.talkie.service != null) {
            // Checked sends message code 14 and unchecked sends 17; in both cases the banner is
            // then cleared with an empty string.
            if(this.talkie.playToggle.isChecked()) {
               this.talkie.service.sendMessage(14);
            } else {
               this.talkie.service.sendMessage(17);
            }

            this.talkie.showBanner("");
         }
         break;
      case R.id.btnParlar:
         // The talk button's checked state goes to setTalkLocked unchanged.
         BMWalkieTalkie.setTalkLocked(this.talkie, this.talkie.talkToggle.isChecked());
         break;
      // Unknown view ids are ignored.
      default:
         break;
      }

   }
}
