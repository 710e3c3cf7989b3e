/*
 * Touch handler for the start-monitoring selector that acts only when the finger is lifted. If the
 * selector is on and the service is bound in state 0, it starts monitoring after startDelay when
 * that is positive, or at once otherwise. If the selector is off, it stops monitoring.
 */
package local.mgarcia.apps.babymonitor;

import android.view.MotionEvent;
import android.view.View;

import local.mgarcia.apps.babymonitor.demo.R;

final class StartWatchTouchListener implements View.OnTouchListener {
  final BMCangur activity;

  StartWatchTouchListener(BMCangur activity) {
    this.activity = activity;
  }
  
  @Override
  public final boolean onTouch(View v, MotionEvent event) {
    switch (v.getId()) {
    case R.id.selectorIniciarVigilancia:
        // Acting only on ACTION_UP means one touch gesture causes at most one start or stop.
        if (event.getAction() == MotionEvent.ACTION_UP) {
          if (activity.startSelector.isOn()) {
            if (activity.service != null) {
              // State 0: the service is not monitoring yet.
              if (activity.service.getState() == 0) {
                if (activity.startDelay > 0) {
                  activity.startDelayed(activity.startDelay);
                } else {
                  activity.startNow();
                }
              }
            }
          } else {
            activity.stopMonitoring();
          }
        }
        break;
    }
    // Returning false leaves the event unconsumed, so the view's own touch handling still receives
    // it.
    return false;
  }
}
