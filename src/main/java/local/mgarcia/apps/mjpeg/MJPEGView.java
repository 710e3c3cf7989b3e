/*
 * SurfaceView that paints Bitmap frames onto its surface. The SurfaceHolder callbacks keep
 * surfaceReady and the view size current, and drawFrame uses both to place frame according to
 * displayMode: 1 keeps the original size centred, 4 fits the frame keeping its aspect ratio, and 8
 * stretches it to fill. setSource stores a URL and starts a FrameReaderThread bound to this view,
 * and stopStreaming or surfaceDestroyed stops it. Stream start and stop events pass on to the
 * optional ViewListener.
 */
package local.mgarcia.apps.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MJPEGView extends SurfaceView implements SurfaceHolder.Callback, ViewListener {
    private static final String TAG = MJPEGView.class.getSimpleName();
	volatile FrameReaderThread streamer;
	MjpegInputStream reader = null;
	boolean drawing;
	
	SurfaceHolder surfaceHolder;
	private SurfaceHolder holder;
	int viewWidth, viewHeight;
	Bitmap frame;
	String url = null;
	int displayMode;	
	boolean running = false;
	boolean surfaceReady = false;
	private ViewListener listener = null;
	private Context context;
	private Paint paint;
	
	final Handler handler = new MjpegHandler(this);

	/**
	 * Uses the given holder, or the view's own when none is passed, and creates the reader thread
	 * without starting it. Width and height read here are usually 0 before layout; surfaceChanged
	 * supplies the real size.
	 */
	private void initView(Context context, SurfaceHolder holder, ViewListener listener){
		this.holder = holder;
		this.listener = listener;
		this.context = context;
		if (this.holder == null){
			surfaceHolder = getHolder();
		} else {
			surfaceHolder = this.holder;
		}				
		surfaceHolder.addCallback(this);
		this.streamer = new FrameReaderThread(this);
		this.setFocusable(true);
		
		paint = new Paint();
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(12);
		paint.setTypeface(Typeface.DEFAULT);

		// mida original centrada
		displayMode = 1;
		viewWidth = getWidth();
		viewHeight = getHeight();
	}
	
	public MJPEGView(Context context, AttributeSet attrs) { 
		super(context, attrs);
		initView(context, null, null);
	}
	
	public MJPEGView(Context context, SurfaceHolder holder, ViewListener listener) { 
		super(context);
		initView(context, holder, listener);
	}
	
	/**
	 * Pinta el frame actual a la superficie segons el mode de visualitzacio.
	 */
	void drawFrame() {
		// Does nothing until the surface exists; drawing is true only while a frame is being
		// painted.
		Rect destRect = null;
		Paint framePaint = new Paint();
		if (surfaceReady) {
			drawing = true;
			Canvas canvas = null;
			try {
				canvas = surfaceHolder.lockCanvas();
				// surfaceChanged locks the same holder, so width and height are always read as a
				// matching pair.
				synchronized (surfaceHolder) {
					try {
						final int frameWidth = frame.getWidth();
						final int frameHeight = frame.getHeight();
						// Example for mode 1: a 320x240 frame in a 480x800 view gets left 80 and
						// top 280.
						if (displayMode == 1) {
							// mida original centrada
							final int left = viewWidth / 2 - frameWidth / 2;
							final int top = viewHeight / 2 - frameHeight / 2;
							destRect = new Rect(left, top, frameWidth + left, frameHeight + top);
						} else if (displayMode == 4) {
							// ajustat mantenint la proporcio
							final float ratio = (float) frameWidth / frameHeight;
							// Example for mode 4: a 640x480 frame has ratio 1.333. In a 480x800
							// view that gives 480x360 with top 220; in a 1280x720 view the height
							// 960 is too tall, so it becomes 960x720 with left 160.
							int width = viewWidth;
							int height = (int) (viewWidth / ratio);
							if (height > viewHeight) {
								height = viewHeight;
								width = (int) (viewHeight * ratio);
							}
							final int left = viewWidth / 2 - width / 2;
							final int top = viewHeight / 2 - height / 2;
							destRect = new Rect(left, top, width + left, height + top);
						} else if (displayMode == 8) {
							// pantalla completa
							destRect = new Rect(0, 0, viewWidth, viewHeight);
						}
						canvas.drawColor(Color.BLACK);
						// Any exception here, including a frame not yet set, is swallowed and the
						// frame is skipped.
						canvas.drawBitmap(frame, null, destRect, framePaint);
					} catch (Exception e) {
					}
				}
			} finally {
				// Unlocking in finally releases the surface even when painting failed.
				if (canvas != null) {
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
			}
			drawing = false;
		}
	}
	
	/**
	 * Clears running and interrupts the reader; nulling it makes the next setSource create a new
	 * thread.
	 */
	public final void stopStreaming() {
		running = false;
		
		try {
			if(streamer != null) {
				streamer.interrupt();
				streamer = null;
			}
		} catch (Exception e) {
		}
	}
	
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    	surfaceReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
    	surfaceReady = true;
    	// Held so drawFrame never sees a half-updated size.
    	synchronized(surfaceHolder) {
    		viewWidth = w;
    		viewHeight = h;    		
    	}
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	surfaceReady = false;
    	stopStreaming();
		if (this.holder != null){
			this.holder.removeCallback(this);
		}    	
    }
	
    /**
     * Does nothing when both reader and url are null. A Thread can start only once, so a finished
     * reader is replaced, while one still alive is left running.
     */
    public final void setSource(final String url) {
    	this.url = url;
		if(reader != null || this.url != null){
	    	running = true;
	    	this.drawing = false;

			if(streamer == null || streamer.getState() == Thread.State.TERMINATED) {
				this.streamer = new FrameReaderThread(this);
			}
			
			if(streamer.getState() == Thread.State.NEW) {
				this.streamer.start();
			}
    	}
    }
      
    /**
     * Mode 8 stretches the frame to the whole view and ignores its aspect ratio.
     */
    public final void setFillScreen(){
    	// pantalla completa
    	this.displayMode = 8;
    }

	@Override
	public final void onStreamStart() {
		if (this.listener != null){
			this.listener.onStreamStart();
		}
	}

	@Override
	public final void onStreamStop() {
		if (this.listener != null){
			this.listener.onStreamStop();
		}		
	}
}
