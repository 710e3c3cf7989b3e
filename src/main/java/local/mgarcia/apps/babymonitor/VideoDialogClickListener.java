/*
 * Dialog button handler for the video activity whose click does nothing beyond the dialog's
 * default button behaviour.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class VideoDialogClickListener implements DialogInterface.OnClickListener {
  
  final BMVideoWalkieTalkie videoActivity;
  
  VideoDialogClickListener(BMVideoWalkieTalkie videoActivity) {
    this.videoActivity = videoActivity;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which) {
  }
}
