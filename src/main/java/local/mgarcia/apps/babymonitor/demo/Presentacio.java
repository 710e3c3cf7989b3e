/*
 * Splash screen that prepares the audio directory and applies the same orientation rule as the
 * other screens. It hides its label and progress bar, then posts NavigateToMenuTask on a Handler.
 * When the task runs, goToMenu opens MenuBabyMonitor and finishes the splash; onDestroy removes
 * any pending task first.
 */
package local.mgarcia.apps.babymonitor.demo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * Application splash screen.
 * 
 * It is shown for two seconds before opening the menu.
 */
public class Presentacio extends Activity
{
	ProgressBar progressBar;
	TextView licenseText;
	
	Handler handler = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presentacio);
        
        // Creates the directory from the AppConstants path when it is missing; any exception is
        // swallowed so the splash carries on.
        File audioFile = new File(local.mgarcia.apps.babymonitor.AppConstants.audioDir);
		try
        {
        	if(!audioFile.exists())
    			audioFile.mkdirs();
			else
				audioFile.listFiles();
        }
        catch (Exception e) {}
        
        /* Orientation */
		boolean applyPortrait = true;
		local.mgarcia.apps.util.ScreenHelper helper = new local.mgarcia.apps.util.ScreenHelper(getApplicationContext());
		switch(helper.getScreenLayout())
		{
			// Only small screens force portrait; other sizes follow the auto-rotate setting.
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				applyPortrait = false; break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				applyPortrait = true; break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				applyPortrait = true; break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				applyPortrait = true; break;
			case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
				applyPortrait = true; break;
		}
		if(applyPortrait && helper.isAutoRotateEnabled())
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        this.licenseText = (TextView) this.findViewById(R.id.etqComprovacioLlicencia);
        this.progressBar = (ProgressBar) this.findViewById(R.id.progressBar_ComprovacioLlicencia);
        licenseText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        handler = new Handler();
		// After 2000 ms the menu opens; the task keeps a reference to this activity until then, or
		// until the splash is destroyed, which removes it.
		handler.postDelayed(new NavigateToMenuTask(this), 2000L);
    }
    
    @Override
    protected void onDestroy()
    {
        // Passing null removes every pending callback and message on this handler, including the
        // delayed navigation task.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    
    public final void goToMenu()
	{
		Intent i = new Intent();
		// CLEAR_TOP reuses a menu already in the task, and finish removes the splash so that Back
		// does not return to it.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.setClass(this, MenuBabyMonitor.class);
		startActivity(i);
		finish();
	}
}
