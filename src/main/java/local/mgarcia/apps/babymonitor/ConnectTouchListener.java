/*
 * Listens only to selectorConnectarDesconnectarVideo; touches on any other view fall through to
 * the final return false and change nothing.
 */
package local.mgarcia.apps.babymonitor;

import android.view.MotionEvent;
import android.view.View;

import local.mgarcia.apps.babymonitor.demo.R;

/**
 * On release, disconnects and closes the screen when the connect switch is off.
 */
final class ConnectTouchListener implements android.view.View.OnTouchListener
{
    final BMVideoWalkieTalkie talkie;

    ConnectTouchListener(final BMVideoWalkieTalkie bmVideoWalkieTalkie) {
        super();
        this.talkie = bmVideoWalkieTalkie;
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        switch(view.getId())
        {
            case R.id.selectorConnectarDesconnectarVideo:
                // Only ACTION_UP acts, so a press or drag never disconnects; the switch state read
                // here is the one shown when the finger lifts.
                if(motionEvent.getAction()==MotionEvent.ACTION_UP){
                    if(!this.talkie.mSelectorNadoVOnOff.isOn()){
                        // desconnectar runs before tancarPrograma, so the link is dropped before
                        // the screen closes.
                        this.talkie.desconnectar();
                        this.talkie.tancarPrograma();
                    }
                    // Returning false leaves the event unconsumed, so the switch view still
                    // receives the touch and can move.
                    return false;
                }
                return false;
        }
        return false;
    }
}
