/*
 * Draws view into a new ARGB bitmap of its current size and compresses it to JPEG at quality 95.
 * The result goes both into memory and into a fixed file under external storage, overwritten on
 * each call. The in-memory bytes are returned, or null when the capture fails.
 */
package local.mgarcia.apps.mjpeg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ViewCapture {
	private static final String TAG = ViewCapture.class.getSimpleName();
	/**
	 * A view with zero width or height makes createBitmap throw; that is caught, and null is
	 * returned.
	 */
	private static Bitmap captureBitmap(View myView){
		Bitmap bmp = null;
		try {
			Canvas c;
			bmp = Bitmap.createBitmap(myView.getWidth(), myView.getHeight(), Bitmap.Config.ARGB_8888);
			c = new Canvas(bmp);
			myView.draw(c);
		} catch (Exception e) {
			e.printStackTrace(); 
		}
		return bmp;
	}
	
	public final byte[] saveSnapshot(){
		Bitmap bmp = captureBitmap(this.view);
		if (bmp == null) {
			return null;
		}
		ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 95, jpegStream);
		byte[] jpegBytes = jpegStream.toByteArray();
		try {
			// FileOutputStream does not create the folder; a failed write is only printed, and the
			// bytes are still returned.
			FileOutputStream fileStream = new FileOutputStream(Environment.getExternalStorageDirectory().toString() + "/BabyMonitorAIO/" + "testCap" + ".jpg");
			bmp.compress(Bitmap.CompressFormat.JPEG, 95, fileStream);
			fileStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Size is in whole KiB, and the text shows the height before the width.
		Log.d(TAG, "The current view has been succesfully saved as image " +
					"("+bmp.getHeight() +"x"+ bmp.getWidth() +")="+
					jpegBytes.length/1024);
		return jpegBytes;
	}
	
	View view;
}
