/*
 * Turns talk on as soon as the video talk button is pressed, without waiting for the click.
 */
package local.mgarcia.apps.babymonitor;

import android.view.MotionEvent;
import android.view.View;

import local.mgarcia.apps.babymonitor.demo.R;

final class TalkTouchListener implements android.view.View.OnTouchListener
{
    final BMVideoWalkieTalkie talkie;

    TalkTouchListener(final BMVideoWalkieTalkie bmVideoWalkieTalkie) {
        super();
        this.talkie = bmVideoWalkieTalkie;
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        switch(view.getId())
        {
            case R.id.btnParlarVideo:
                // The isChecked test skips a press when talk is already on; returning false lets
                // the button still toggle and raise its click afterwards.
                if(!this.talkie.mBtnParlar.isChecked() && motionEvent.getAction()==MotionEvent.ACTION_DOWN)
                {
                    this.talkie.canviarParlar(true);
                }
                break;
        }
        return false;
    }
}
