/*
 * Turns camera preview frames into JPEGs and pushes them to connected HTTP clients. start rebuilds
 * the server: stop disconnects every client and shuts down the accept thread, then a new
 * ServerAcceptThread is started. processFrame decodes YUV420SP data at the configured size,
 * rotates it, scales it to the quality's resolution and compresses it to JPEG. publishFrame then
 * hands the bytes to each waiting ClientThread and notifies it. Frames are rate-limited by
 * frameInterval, which comes from the quality, and handler relays events to the StreamListener on
 * its own thread.
 */
package local.mgarcia.apps.mjpeg;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class MjpegServer implements StreamListener {
	private static final String TAG = MjpegServer.class.getSimpleName();
	
	/**
	 * setQuality also computes frameInterval, so it replaces the quality field's default together
	 * with the interval.
	 */
	public MjpegServer(StreamListener listener) {
		this.resolution = Resolution.MITJANA;
		this.setQuality(Quality.ALTA);
		this.listener = listener;
	}
	
	
	public final void start() {
		// Stopping first keeps a repeated start from leaving old clients or a second accept thread
		// behind.
		stop();
		this.worker = new ServerAcceptThread(this);
		this.worker.start();
		this.decoding = false;
		// Rebuilds rotationMatrix from the stored rotation, which is 0 unless setRotation was
		// called.
		this.setRotation(this.rotation);
	}
	
	public final void stop() {
		synchronized(clients){
			for (ClientThread client : clients.values()){
				try {
					client.disconnect();
				} catch(Exception e) {}
			}
			clients.clear();
		}
		
		if(worker != null) {
			worker.shutdown();
			worker = null;
		}
		
		if(this.frameState != null){
			FrameState fs = this.frameState;
			fs.running = false;
			if (fs.ticker!=null){
				fs.ticker.interrupt();
				fs.ticker = null;
			}
			this.frameState = null;
		}
	}
	/**
	 * Recorre la totalitat de clients connectats al servidor per enviar-lis un frame multipart.
	 * @param jFrame La foto en format jpeg.
	 */
	private void publishFrame(final byte[] jFrame) {
		try {
			// Nothing is sent unless the accept thread is listening and clientCount, which
			// MessageHandler recounts when a client ends, is above zero.
			if(worker != null && worker.isListening() && clientCount > 0) {
				synchronized(clients){
					for (final ClientThread client : clients.values()){
		                synchronized(client) {
			                // Only clients blocked waiting have ready set, so a client still
			                // writing misses this frame. Every client receives the same array.
			                if (client.isActive() && client.ready) {
			                	client.frame = jFrame;
			                	client.ready = false;
			                	client.notify();
			                }
		                }
					}
				}
				// Counts frames handed out whenever clients exist, even if none was ready.
				this.frameCount++;
				if(handler != null) {
					handler.obtainMessage(MessageHandler.MSG_DECODER_REFRESH).sendToTarget();
				}
			} 
		} catch (Exception e) {
		}
	}
    
    /** Cert fins que el socket del servidor escolta, i un cop aturat. */
    public final boolean isStopped() {
    	return worker == null || !worker.isListening();
    }
    
    /**
     * True while a frame is being processed or less than frameInterval ms have passed since the
     * last one, and processFrame then drops the new data.
     */
    public final boolean hasRecentFrame() {
		return this.decoding || ( (System.currentTimeMillis() - this.lastFrameTime) <= this.frameInterval);
    }
    
    public final void setResolution(final Resolution resolution) {
    	this.resolution = resolution;
    }
    
    public final void setQuality(final Quality quality) {
    	this.quality = quality;
    	// Integer division: a quality value of 10 gives 100 ms, which is at most about ten frames
    	// a second, and a value of 0 throws ArithmeticException.
    	this.frameInterval = 1000/quality.getValue();
    }
    
    public final void setCustomSize(final int width, final int height) {
		this.customWidth = width;
		this.customHeight = height;
		// NO_PREDEFINIDA makes processFrame use customWidth and customHeight.
		this.resolution = Resolution.NO_PREDEFINIDA;
    }
    
    public final void setRotation(final int degree) {
    	this.rotation = degree;
        // Brings the angle into range: -90 becomes 270 and 450 becomes 90, but values below -360
        // stay negative, so -450 gives -90.
        final int rotation = (degree + 360) % 360;
        this.rotationMatrix = new Matrix();
        this.rotationMatrix.postRotate(rotation);
    }
    
    public final void processFrame(final byte[] data) {	
    	final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    	// These sizes must match the layout of data, because the decoder indexes data from width
    	// and height.
    	final int width = this.resolution == Resolution.NO_PREDEFINIDA ? this.customWidth : this.resolution.getWidth();
		final int height = this.resolution == Resolution.NO_PREDEFINIDA ? this.customHeight : this.resolution.getHeight();				
    	
		if(!hasRecentFrame() && data != null) {						
			this.decoding = true;
			this.pixels = decodeYUV420SP(data, width, height);		        	        			
			this.frame = Bitmap.createBitmap(this.pixels, width, height, Bitmap.Config.ARGB_8888);			
			this.frame = Bitmap.createBitmap(this.frame, 0, 0, width, height, this.rotationMatrix, true);
			
			if (height != this.quality.getResolution().height || width != this.quality.getResolution().width) {
				// A quarter turn swaps the frame's sides, so the quality's size is turned with it.
				this.frame = this.rotation % 180 == 0
						? Bitmap.createScaledBitmap(this.frame, this.quality.getResolution().width, this.quality.getResolution().height, true)
						: Bitmap.createScaledBitmap(this.frame, this.quality.getResolution().height, this.quality.getResolution().width, true);
			}						
				
			this.frame.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
			publishFrame(outputStream.toByteArray());
			this.decoding = false;
			// Stamped after publishing, so the interval counts from the end of processing.
			lastFrameTime = System.currentTimeMillis();
		}		
    }
    
    /**
     * Converteix una imatge comprimida en formar YUV420SP a pixels en forma ARGB.
     * @param yuv420sp Imatge en YUV comprimida.
     * @param width Amplada.
     * @param height Alçada.
     * @return Pixels ARGB amb la decodificacio ja feta.
     */
    final static private int[] decodeYUV420SP(byte[] yuv420sp, int width, int height) {
    	// Expects a full-size Y plane followed by interleaved V,U pairs at half resolution, so
    	// each pair covers a 2x2 block of pixels. The colour maths is fixed-point with a scale of
    	// 1024, and the results are clamped to 18 bits. The shifts then keep the top 8 bits of
    	// each channel, placing red at bits 16-23, green at 8-15 and blue at 0-7. Example: a Y
    	// byte of 235 with neutral chroma gives y=219 and 1192*219=261048, so each channel is 254.
    	final int frameSize = width * height;
    	final int[] rgb = new int[frameSize];
    	
    	for (int j = 0, yp = 0; j < height; j++) {        	
    		// Rows j and j+1 share chroma row j>>1, which starts right after the Y plane.
    		int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;	        	
	    	for (int i = 0; i < width; i++, yp++) {
	    		int y = (0xff & ((int) yuv420sp[yp])) - 16;
				if (y < 0) {
					y = 0;
				}
				// An even column reads a new V,U pair and the odd column after it reuses the pair.
				if ((i & 1) == 0) {
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}
				
				int y1192 = 1192 * y;
				int r = (y1192 + 1634 * v);
				int g = (y1192 - 833 * v - 400 * u);
				int b = (y1192 + 2066 * u);
				
				r = r < 0 ? 0 : r > 262143 ? 262143 : r;
				g = g < 0 ? 0 : g > 262143 ? 262143 : g;
				b = b < 0 ? 0 : b > 262143 ? 262143 : b;	        	

				rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000)	| ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
        } 
    	return rgb;		
	}
    
    private int customWidth, customHeight;
    private int rotation;
    
    /**
     * Listen for decoder events
     */
    private StreamListener listener;
    
	/**
	 * Keyed by ClientThread id, the same Long that MSG_CLIENT_TERMINATED carries.
	 */
	HashMap<Long, ClientThread> clients = new HashMap<Long, ClientThread>();
	int clientLimit = 10;
	int port = 9085;
	Integer clientCount = 0;
	
    private ServerAcceptThread worker = null;
    private FrameState frameState = null;
    private Matrix rotationMatrix;
	private Bitmap frame;
	private int[] pixels;
    private Integer frameCount = 0;
    private long lastFrameTime = 0;
    private int frameInterval;
    private boolean decoding;
    private Resolution resolution = Resolution.ALTA;
    private Quality quality = Quality.MITJANA;
    /**
     * An Android Handler binds to the Looper of the thread that creates it, so the server must be
     * built on a thread that has one, and callbacks run there.
     */
    final Handler handler = new MessageHandler(this);


	@Override
	public final void onDecoderStart() {
		if (this.listener != null) {
			this.listener.onDecoderStart();
		}		
	}


	@Override
	public final void onDecoderStop() {
		if (this.listener != null) {
			this.listener.onDecoderStop();
		}		
	}


	@Override
	public final void onDecoderRefresh() {
		if (this.listener != null) {
			this.listener.onDecoderRefresh();
		}
	}


	@Override
	public final void onDecoderFullscreen() {
		if (this.listener != null) {
			this.listener.onDecoderFullscreen();
		}		
	}
}
