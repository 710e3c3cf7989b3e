/*
 * A SeekBar used as an on/off switch: when the finger lifts, the thumb snaps to whichever end it
 * is nearer.
 */
package local.mgarcia.apps.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class ToggleSeekBar extends SeekBar {

    protected static final String TAG = ToggleSeekBar.class.getSimpleName();

    public ToggleSeekBar(Context context) {
        super(context);
    }

    public ToggleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToggleSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public final void setOn(boolean on) {

        if (on) {

            setProgress(getMax());
        }
        else {

            setProgress(0);
        }
    }

    public final boolean isOn() {

        // With max 100, progress 50 counts as on and 49 as off; with max 5, 5/2 is 2, so progress
        // 2 is already on.
        return (getProgress() >= getMax() / 2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        super.onTouchEvent(event);

        switch(event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Snapping happens only on ACTION_UP, so the thumb moves freely during the drag.
                setOn(getProgress() >= getMax() / 2);
                break;
        }
        return true;
    }
}
