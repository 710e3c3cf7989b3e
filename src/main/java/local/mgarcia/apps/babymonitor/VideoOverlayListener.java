/*
 * Stream decoder listener that shows the video activity's progress bar when decoding starts and
 * hides it on a stop or a refresh. A fullscreen event is handled as a back press. Each change runs
 * only from the opposite state, VISIBLE or GONE, so a bar that is INVISIBLE stays as it is.
 */
package local.mgarcia.apps.babymonitor;

import android.view.View;

import local.mgarcia.apps.mjpeg.StreamListener;

final class VideoOverlayListener implements StreamListener {
  
  final BMVideoWalkieTalkie videoActivity;
  
  VideoOverlayListener(BMVideoWalkieTalkie videoActivity) {
    this.videoActivity = videoActivity;
  }
  
  @Override
  public final void onDecoderStart() {
    if (videoActivity.progressBar != null && videoActivity.progressBar.getVisibility() == View.GONE) {
      videoActivity.progressBar.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onDecoderStop() {
    if (videoActivity.progressBar != null && videoActivity.progressBar.getVisibility() == View.VISIBLE) {
      videoActivity.progressBar.setVisibility(View.GONE);
    }
  }

  @Override
  public final void onDecoderRefresh() {
    // A refresh is handled as a stop, so the progress bar is hidden once new content arrives.
    onDecoderStop();
  }

  @Override
  public final void onDecoderFullscreen() {
    videoActivity.onBackPressed();
  }
}
