package local.marc.flash;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the flash library's controller (outside code that cannot be had): the camera
 * torch through android.hardware.Camera, switched off again after the maximum on-time.
 * The camera is opened when the torch is lit. A camera handed out by getCamera belongs to the
 * caller, which releases it; the controller then only sets its flash mode.
 */
public class FlashController {

	private final Context context;
	private final FlashStateListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable autoOff = new Runnable() {
		@Override
		public void run() {
			setFlash(false);
		}
	};
	private Camera camera;
	private boolean cameraShared;
	private boolean on;
	private int maxOnTime;

	public FlashController(Context context) {
		this(context, null);
	}

	public FlashController(Context context, FlashStateListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public boolean hasFlash() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	/** The back camera, shared with the caller's preview. */
	public Camera getCamera() {
		if (camera == null) camera = Camera.open();
		cameraShared = true;
		return camera;
	}

	/** Longest time the torch stays lit, in ms; 0 or less: no limit. */
	public void setMaxOnTime(int ms) {
		maxOnTime = ms;
	}

	public void setTimeout(int ms) {
		setMaxOnTime(ms);
	}

	public void turnOn() {
		setFlash(true);
	}

	public void turnOff() {
		setFlash(false);
	}

	public void setTorch(boolean value) {
		setFlash(value);
	}

	public synchronized void setFlash(boolean value) {
		handler.removeCallbacks(autoOff);
		if (value == on) {
			if (on) setActive(true);
			return;
		}
		try {
			if (camera == null) camera = Camera.open();
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(value ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
			if (!cameraShared) {
				if (value) {
					camera.startPreview();
				} else {
					camera.stopPreview();
					camera.release();
					camera = null;
				}
			}
		} catch (RuntimeException e) {
			// camera busy or missing: the torch stays as it was
			if (!on && !cameraShared && camera != null) {
				camera.release();
				camera = null;
			}
			return;
		}
		on = value;
		if (on) setActive(true);
		if (listener != null) listener.onFlashChanged(on);
	}

	/** true arms the switch-off after the maximum on-time; false switches the torch off. */
	public void setActive(boolean value) {
		if (!value) {
			setFlash(false);
			return;
		}
		handler.removeCallbacks(autoOff);
		if (on && maxOnTime > 0) handler.postDelayed(autoOff, maxOnTime);
	}

	public void setEnabled(boolean value) {
		setActive(value);
	}

	/** Switches the torch off and lets go of the camera unless the caller holds it. */
	public synchronized void release() {
		setFlash(false);
		handler.removeCallbacks(autoOff);
		if (camera != null && !cameraShared) camera.release();
		camera = null;
	}
}
