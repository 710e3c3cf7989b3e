/*
 * Watches the video activity's surface view and starts the camera when state 3 is reported. It
 * only does so when the view's holder and surface both exist; other states are ignored.
 */
package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.views.StateListener;

final class SurfaceReadyListener implements StateListener {
  
  final BMVideoWalkieTalkie videoActivity;
  
  SurfaceReadyListener(BMVideoWalkieTalkie videoActivity) {
    this.videoActivity = videoActivity;
  }
  
  @Override
  public final void onStateChanged(int state) {
    switch (state) {
    case 3:
      if (videoActivity.surfaceview.getHolder() != null) {
        if (videoActivity.surfaceview.getHolder().getSurface() != null) {
          videoActivity.startCamera();
        }
      }
      break;
    }
  }
}
