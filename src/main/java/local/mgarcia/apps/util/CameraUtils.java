package local.mgarcia.apps.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Build;

public final class CameraUtils {
	/**
	 * Retorna si el dispositiu te una camara frontal o no
	 * En versions inferiors a android 2.3 sempre retorna false.
	 * @return Retorna si el dispositiu te una camara frontal o no
	 */
	public static boolean hasFrontCamera(){
		boolean ret = false;
		// Per-camera info needs API 9. Below it, a front camera is reported as absent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			CameraInfo info = new CameraInfo();
			// Any front-facing camera is enough.
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == CameraInfo.CAMERA_FACING_FRONT){ret = true;}
			}
		}
		return ret;
	}
	/**
	 * Retorna si el dispositiu te una camara posterior o no
	 * En versions inferiors a android 2.3 comprova si el
	 * dispositiu te o no una camara sense comprovar si es de la
	 * banda posterior o frontal
	 * @return Retorna si el dispositiu te una camara posterior o no
	 */
	public static boolean hasBackCamera(Context context){
		boolean ret = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			CameraInfo info = new CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == CameraInfo.CAMERA_FACING_BACK){ret = true;}
			}
		} else {
			//versions antiges no preveuen si es de la banda posterior o frontal
			PackageManager pm = context.getPackageManager();
			// Here any camera counts as a back camera.
			ret = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		}
		return ret;
	}
}
