/*
 * Button handler that opens a market page for the app by decoding a Base64 URI, wrapping it in a
 * VIEW intent and starting it from the activity.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import local.mgarcia.apps.a.Base64Codec;

final class OpenMarketListener implements DialogInterface.OnClickListener {
   final BMWalkieTalkie talkie;

   OpenMarketListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final void onClick(DialogInterface dialog, int whichButton) {
      try {
         String marketUri;
         // demoMode chooses which of the two encoded URIs is decoded.
         if(this.talkie.demoMode) {
            marketUri = new String(Base64Codec.decode("bWFya2V0Oi8vZGV0YWlscz9pZD1sb2NhbC5tZ2FyY2lhLmFwcHMuYmFieW1vbml0b3IuZGVtbw=="));
         } else {
            marketUri = new String(Base64Codec.decode("bWFya2V0Oi8vZGV0YWlscz9pZD1sb2NhbC5tZ2FyY2lhLmFwcHMuYmFieW1vbml0b3IuZnVsbA=="));
         }

         Uri uri = Uri.parse(marketUri);
         Intent intent = new Intent("android.intent.action.VIEW", uri);
         // Any exception, such as no activity that can handle the VIEW intent, is caught and
         // ignored, so a failed launch leaves no trace and the click simply has no effect.
         this.talkie.startActivity(intent);
      } catch (Exception e) {
      }
   }
}
