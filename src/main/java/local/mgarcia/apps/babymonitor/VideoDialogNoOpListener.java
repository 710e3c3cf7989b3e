/*
 * Dialog button handler for the video activity that takes no action on click and just holds the
 * activity reference.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class VideoDialogNoOpListener implements DialogInterface.OnClickListener {
  
  final BMVideoWalkieTalkie videoActivity;
  
  VideoDialogNoOpListener(BMVideoWalkieTalkie videoActivity) {
    this.videoActivity = videoActivity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
  }
}
