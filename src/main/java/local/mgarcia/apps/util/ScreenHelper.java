package local.mgarcia.apps.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.DisplayMetrics;

public class ScreenHelper {
	
	public ScreenHelper(final Context context){
		this.context = context;
	}
		
	public final int getScreenLayout(){
		// Keeps only the size bits, to compare with the SCREENLAYOUT_SIZE constants.
		return this.context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;				
	}
	
	/**
	 * Comprova si la auto-orientacio esta habilitada o desabilitada.
	 * @return True si esta habilitada. False si esta desabilitada
	 */
	public final boolean isAutoRotateEnabled(){
		boolean ret = true;
		try{
			// A missing setting reads as 0, meaning disabled. Only a read failure gives true.
			ret = (Settings.System.getInt(this.context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1);
		} catch (final Exception e){
			/* Si hi ha algun problema considerem que l'auto-rotate esta habilitat */
		}
		return ret;		
	}
	
	/**
	 * Uses system metrics read once at class load. Example: 320 dpi / 160 = 2, so 8 dp is 16 px.
	 */
	public static float dpToPx(final float dp){
		return displayMetrics.densityDpi / (float)DisplayMetrics.DENSITY_DEFAULT * dp;
	}
		
	private Context context = null;
	private static final String TAG = ScreenHelper.class.getSimpleName();
	private static final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
}
