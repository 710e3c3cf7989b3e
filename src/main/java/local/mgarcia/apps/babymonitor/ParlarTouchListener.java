package local.mgarcia.apps.babymonitor;

import android.view.MotionEvent;
import android.view.View;

import local.mgarcia.apps.babymonitor.demo.R;

/**
 * On touch-down of the talk button, calls setTalkLocked with true while the toggle is unchecked.
 */
final class ParlarTouchListener implements View.OnTouchListener {
   final BMWalkieTalkie talkie;

   ParlarTouchListener(BMWalkieTalkie talkie) {
      super();
      this.talkie = talkie;
   }

   @Override
   public final boolean onTouch(View v, MotionEvent event) {
      switch(v.getId()) {
      case R.id.btnParlar:
         if(!this.talkie.talkToggle.isChecked() && event.getAction() == MotionEvent.ACTION_DOWN) {
            BMWalkieTalkie.setTalkLocked(this.talkie, true);
         }
         break;
      default:
         break;
      }
      // Returning false lets the normal click handling run after this listener.
      return false;
   }
}
