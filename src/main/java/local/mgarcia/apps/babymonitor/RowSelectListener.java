/*
 * When a row of the music list dialog is picked, plays that row's song on the service and names it
 * in the banner.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class RowSelectListener implements DialogInterface.OnClickListener {
   final BMWalkieTalkie talkie;

   RowSelectListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // The row's columns 0 and 1 go to playSong; service must be non-null, and column 0 is also
      // the banner text.
      this.talkie.service.playSong(this.talkie.musicList[which][0], this.talkie.musicList[which][1]);
      this.talkie.showBanner(this.talkie.musicList[which][0]);
   }
}
