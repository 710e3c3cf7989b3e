/*
 * A SeekBar that also reports a long press. Touching down schedules LongClickRunnable 1500 ms
 * later on longPressHandler, and lifting or cancelling the gesture removes it first. If it runs,
 * the runnable posts message 1 to LongClickHandler, which calls notifyLongClick; that sets
 * longPressed and calls the registered LongClickListener. Ordinary seeking still works because
 * each event goes to SeekBar first.
 */
package local.mgarcia.apps.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class LongClickableSeekBar extends SeekBar {

    protected static final String TAG = LongClickableSeekBar.class.getSimpleName();

    /**
     * Counts ACTION_MOVE events since the last down.
     */
    protected int moveCount;
    protected boolean longPressed;
    protected LongClickListener longClickListener;

    protected int savedStart;

    protected int savedEnd;
    protected Handler longPressHandler;
    protected Runnable longPressRunnable;

    public LongClickableSeekBar(Context context) {
        super(context);

        moveCount = 0;
        longPressed = false;
        longClickListener = null;

        savedStart = -1;

        savedEnd = -1;

        longPressHandler = new LongClickHandler(this);
        longPressRunnable = new LongClickRunnable(this);
    }

    public LongClickableSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        moveCount = 0;
        longPressed = false;
        longClickListener = null;

        savedStart = -1;

        savedEnd = -1;

        longPressHandler = new LongClickHandler(this);
        longPressRunnable = new LongClickRunnable(this);
    }

    public LongClickableSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        moveCount = 0;
        longPressed = false;
        longClickListener = null;

        savedStart = -1;

        savedEnd = -1;

        longPressHandler = new LongClickHandler(this);
        longPressRunnable = new LongClickRunnable(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The superclass result is ignored; its handling still moves the thumb.
        super.onTouchEvent(event);

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moveCount = 0;
                longPressed = false;
                // Removing any pending runnable first keeps a repeated down from leaving two long
                // clicks queued.
                longPressHandler.removeCallbacks(longPressRunnable);
                longPressHandler.postDelayed(longPressRunnable, 1500L);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                longPressed = false;
                // Releasing before 1500 ms, or a parent taking the gesture, cancels the pending
                // long click.
                longPressHandler.removeCallbacks(longPressRunnable);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving does not cancel the long click, so a drag held for 1500 ms still reports
                // one.
                moveCount++;
                break;
        }
        // Returning true claims every event, so the moves and the up that follow a down reach this
        // method.
        return true;
    }

    public final void setLongClickListener(LongClickListener listener) {

        longClickListener = listener;
    }

    public final void notifyLongClick() {

        // longPressed stays true until the next down, up or cancel.
        longPressed = true;
        if (longClickListener != null) {

            longClickListener.onLongClick(this);
        }
    }
}
