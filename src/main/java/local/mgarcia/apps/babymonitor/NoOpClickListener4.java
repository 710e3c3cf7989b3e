/*
 * Does nothing on click; the activity reference it holds is set only in the constructor.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class NoOpClickListener4 implements DialogInterface.OnClickListener {
   final BMWalkieTalkie talkie;

   NoOpClickListener4(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onClick(DialogInterface dialog, int whichButton) {
   }
}
