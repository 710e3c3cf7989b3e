/*
 * A SurfaceView that registers itself as its holder's callback and turns the surface lifecycle
 * into integer states. The state is 0 on construction, 1 when the surface is created, 3 when it
 * changes and 4 when it is destroyed. Each new state is stored and forwarded to the StateListener
 * given to setStateListener. Because init runs during construction, before any listener can be
 * set, the initial 0 reaches no listener.
 */
package local.mgarcia.apps.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class Preview extends SurfaceView implements SurfaceHolder.Callback, StateListener {

    private static final String TAG = Preview.class.getSimpleName();

    private StateListener stateListener;
    private int state;

    public Preview(Context context) {
        super(context);
        init();
    }

    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Preview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        stateListener = null;
        state = 0;
        onStateChanged(state);
        getHolder().addCallback(this);
    }

    public final void ensurePushBuffers() {

        // Before Honeycomb the holder must be told to use push buffers; from Honeycomb on the type
        // is set automatically, so the call is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);            
        }
    }

    public final void setStateListener(StateListener listener) {

        stateListener = listener;
    }

    public final int getState() { return state; }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        state = 3;
        onStateChanged(state);   
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        state = 1;
        onStateChanged(state);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        state = 4;
        onStateChanged(state);
    }

    @Override
    public final void onStateChanged(int state) {

        if (stateListener != null) {
            stateListener.onStateChanged(state);
        }
    }
}
