/*
 * Broadcast receiver that closes the video walkie-talkie activity whenever its broadcast arrives.
 * It first copies the intent's desactivatDesDAltreExtrem boolean into the activity's backPressed
 * flag.
 */
package local.mgarcia.apps.babymonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class DeactivateExtraReceiver extends BroadcastReceiver {
  
  final BMVideoWalkieTalkie videoActivity;
  
  DeactivateExtraReceiver(BMVideoWalkieTalkie videoActivity) {
    this.videoActivity = videoActivity;
  }
  
  @Override
  public final void onReceive(Context context, Intent i) {        
    Bundle bundle = i.getExtras();
    // An intent without extras counts as false, the same as a missing key.
    if (bundle == null) {
      videoActivity.backPressed = false;
    } else {
      videoActivity.backPressed = bundle.getBoolean("desactivatDesDAltreExtrem", false);
    }
    
    videoActivity.tancarPrograma();
  }

}
