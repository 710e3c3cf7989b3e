/*
 * Camera preview callback that passes each frame to the video activity's server while that server
 * exists and is running. Until a stream has been requested, each frame also runs the setup step.
 * On the Samsung workaround path it reconfigures the camera and answers the video call; otherwise
 * it reapplies the configuration in listener mode and requests the stream.
 */
package local.mgarcia.apps.babymonitor;

import android.hardware.Camera;
import android.os.Build;

final class PreviewFrameCallback implements Camera.PreviewCallback {
  
  final BMVideoWalkieTalkie videoActivity;
  
  PreviewFrameCallback(BMVideoWalkieTalkie videoActivity) {
    this.videoActivity = videoActivity;
  }
  
  @Override
  public final void onPreviewFrame(byte[] frame, Camera camera) {
    if (videoActivity.server != null && videoActivity.server.isStopped() == false) {
      videoActivity.server.processFrame(frame);
      if (!videoActivity.streamRequested) {
        if (videoActivity.isSamsungWorkaround) {
          videoActivity.reconfigureCamera();
          videoActivity.mService.answerVideo(true);
        } else {
          if (videoActivity.mService.getMode() == ServeiWalkieTalkie.modeListener) {
            videoActivity.onConfigurationChanged(videoActivity.getResources().getConfiguration());
          }
          videoActivity.requestStream();
        }
      }
    }
    // On API 8 and later the frame buffer is handed back to the camera for reuse. A failure here
    // is caught so it does not escape the callback.
    if (Build.VERSION.SDK_INT >= 8) {
      try {
        camera.addCallbackBuffer(frame);
      } catch (Exception ignore) {}
    }
  }
}
