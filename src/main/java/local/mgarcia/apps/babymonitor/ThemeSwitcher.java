/*
 * Switches an activity between its normal look and a dark night look, and can be driven by the
 * light sensor. Before the first dark change it records the window background, then walks the
 * container layout recursively, recording by view id the background and text colour of each
 * TextView, Button and nested layout. Night mode blacks out the window and action bar and clears
 * child backgrounds; day mode puts the recorded values back. The current mode is a static flag
 * shared by all instances and read by the light listener.
 */
package local.mgarcia.apps.babymonitor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Hashtable;

import local.mgarcia.apps.sensors.LightSensor;

public class ThemeSwitcher
{
	private static final String TAG = ThemeSwitcher.class.getSimpleName();
	private Context context;
	private int containerId;
	private int darkBackgroundColor;
	private ActionBarActivity activity;
	/**
	 * Set once the original styles are recorded. They are never recorded again, so changes other
	 * code makes later are not captured.
	 */
	private boolean styled;
	private LightSensor lightMonitor;
	/**
	 * Because this is static, a new instance starts in whatever mode the last one left.
	 */
	static boolean nightMode = false;
	/**
	 * Key 0 holds the window background and other keys are view ids, so views sharing an id
	 * overwrite each other, and a view with id 0 would replace the window entry.
	 */
	private Hashtable savedStyles;
	
	public ThemeSwitcher(Context context, ActionBarActivity activity, int containerViewId, int backgroundColor)
	{
		styled = false;
		savedStyles = new Hashtable();
		this.context = context;
		this.activity = activity;
		containerId = containerViewId;
		darkBackgroundColor = backgroundColor;
		lightMonitor = null;
		applyTheme(nightMode);
	}
	
	
	public final void setNightMode(boolean enabled)
	{
		if (enabled)
		{
			// In this branch enabled is true, so this only creates the sensor when none exists; a
			// repeat call while enabled starts nothing new.
			if (!enabled || lightMonitor == null)
			{
				if (lightMonitor == null)
				{
					lightMonitor = new LightSensor(context, new LightLevelThemeListener(this));
					// From here on, the sensor listener may flip the theme whenever the light
					// crosses its thresholds.
					lightMonitor.startDefault();
				}
			}
		} else
		if (lightMonitor != null)
		{
			// Turning automatic mode off stops the sensor but leaves the current theme as it is.
			lightMonitor.stop();
			lightMonitor = null;
		}
	}
	
	/**
	 * If night is false and nothing was ever styled, the views stay untouched and only nightMode is
	 * updated.
	 */
	public final void applyTheme(boolean night)
	{
		View view = activity.findViewById(containerId);
		int nightFlag = 0;
		if (night)
			nightFlag = 1;
		if (night || styled)
		{
			// Recording happens before any change so the saved values are the originals. Only
			// LinearLayout or RelativeLayout containers are walked; any other container records
			// just the window background.
			if (!styled)
			{
				// Remember the original styles once, before the first change
				SavedViewStyle style = new SavedViewStyle(this);
				style.background = activity.getWindow().getDecorView().getBackground();
				savedStyles.put(Integer.valueOf(0), style);
				// Matching is by exact class, here and when applying, so subclasses of
				// LinearLayout, RelativeLayout, TextView or Button are skipped.
				if (view.getClass() == android.widget.LinearLayout.class)
				{
					saveChildStyles((LinearLayout)view);
				} else
				if (view.getClass() == android.widget.RelativeLayout.class)
				{
					saveChildStyles((RelativeLayout)view);
				}
				styled = true;
			}
			View decor = activity.getWindow().getDecorView();
			ActionBar actionbar = activity.getSupportActionBar();
			if (nightFlag == 1)
			{
				actionbar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
				decor.setBackgroundColor(Color.BLACK);
			} else
			{
				// Day mode restores the recorded window background but gives the action bar
				// darkBackgroundColor rather than its original drawable.
				setBackgroundCompat(decor, ((SavedViewStyle)savedStyles.get(Integer.valueOf(0))).background);
				actionbar.setBackgroundDrawable(new ColorDrawable(darkBackgroundColor));
				// Asks for the options menu to be rebuilt; invalidateOptionsMenu exists only from
				// Honeycomb on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					activity.invalidateOptionsMenu();
			}
			if (view.getClass() == android.widget.LinearLayout.class)
				applyStyleToChildren((LinearLayout)view, nightFlag);
			else
			if (view.getClass() == android.widget.RelativeLayout.class)
				applyStyleToChildren((RelativeLayout)view, nightFlag);
		}
		nightMode = night;
	}


	/**
	 * Reads the static flag, so it reflects the last applyTheme call from any instance.
	 */
	public static boolean isNightMode()
	{
		return nightMode;
	}
	
	
	/**
	 * Visits only direct children; nested layouts are reached because applyStyle calls back here.
	 */
	private void applyStyleToChildren(RelativeLayout relativelayout, int nightFlag)
	{
		int j = 0;
		do
        {
            if (j >= relativelayout.getChildCount())
                return;
            applyStyle(relativelayout.getChildAt(j), nightFlag);
            j++;
        } while (true);
	}

	private void applyStyleToChildren(LinearLayout linearlayout, int nightFlag)
	{
		int j = 0;
		do
        {
            if (j >= linearlayout.getChildCount())
                return;
            applyStyle(linearlayout.getChildAt(j), nightFlag);
            j++;
        } while (true);
	}
	
	/**
	 * Night mode (nightFlag == 1) clears backgrounds and sets a fixed text colour. Day mode restores the
	 * saved values. Buttons keep their look at night and are only restored by day. Nested layouts
	 * are handled recursively.
	 */
	private void applyStyle(View view, int nightFlag)
	{
		if (view.getClass() == android.widget.TextView.class)
		{
			if (nightFlag == 1)
			{
				((TextView)view).setBackgroundColor(Color.TRANSPARENT);
				((TextView)view).setTextColor(Color.GRAY);
			} else
			{
				// A view with no recorded entry yields null, and the exception that follows is
				// caught, so that view is left unchanged.
				try
				{
					SavedViewStyle style = (SavedViewStyle)savedStyles.get(Integer.valueOf(view.getId()));
					setBackgroundCompat(view, style.background);
					((TextView)view).setTextColor(style.textColor);
				}
				catch (Exception exception) { }
			}
		} else
		if (view.getClass() == android.widget.Button.class)
		{
			if (nightFlag != 1)
			{
				try
				{
					SavedViewStyle style = (SavedViewStyle)savedStyles.get(Integer.valueOf(view.getId()));
					setBackgroundCompat(view, style.background);
					((Button)view).setTextColor(style.textColor);
				}
				catch (Exception exception) { }
			}
		} else
		if (view.getClass() == android.widget.LinearLayout.class)
		{
			if (nightFlag == 1)
			{
				((LinearLayout)view).setBackgroundColor(Color.TRANSPARENT);
			} else
			{
				try
				{
					setBackgroundCompat(view, ((SavedViewStyle)savedStyles.get(Integer.valueOf(view.getId()))).background);
				}
				catch (Exception exception) { }
			}
			// Recurses after styling the layout itself, so the whole subtree follows the same
			// mode.
			applyStyleToChildren((LinearLayout)view, nightFlag);
		} else
		if (view.getClass() == android.widget.RelativeLayout.class)
		{
			if (nightFlag == 1)
			{
				((RelativeLayout)view).setBackgroundColor(Color.TRANSPARENT);
			} else
			{
				try
				{
					setBackgroundCompat(view, ((SavedViewStyle)savedStyles.get(Integer.valueOf(view.getId()))).background);
				}
				catch (Exception exception) { }
			}
			applyStyleToChildren((RelativeLayout)view, nightFlag);
		}
	}

	/**
	 * Records each direct child; nested layouts recurse through saveViewStyle.
	 */
	private void saveChildStyles(RelativeLayout relativelayout)
	{
		int i = 0;
		do
        {
            if (i >= relativelayout.getChildCount())
                return;
            saveViewStyle(relativelayout.getChildAt(i));
            i++;
        } while (true);
	}
	
	private void saveChildStyles(LinearLayout linearlayout)
	{
		int i = 0;
		do
        {
            if (i >= linearlayout.getChildCount())
                return;
            saveViewStyle(linearlayout.getChildAt(i));
            i++;
        } while (true);
	}
	
	/**
	 * The text colour is read with getCurrentTextColor, which gives the colour for the view's
	 * current state.
	 */
	private void saveViewStyle(View view)
	{
		if (view.getClass() == android.widget.TextView.class)
		{
			TextView textview = (TextView)view;
			SavedViewStyle style = new SavedViewStyle(this);
			style.background = textview.getBackground();
			style.textColor = textview.getCurrentTextColor();
			savedStyles.put(Integer.valueOf(textview.getId()), style);
		} else
		if (view.getClass() == android.widget.Button.class)
		{
			Button button = (Button)view;
			SavedViewStyle style = new SavedViewStyle(this);
			style.background = button.getBackground();
			style.textColor = button.getCurrentTextColor();
			savedStyles.put(Integer.valueOf(button.getId()), style);
		} else
		if (view.getClass() == android.widget.LinearLayout.class)
		{
			saveBackground(view);
			saveChildStyles((LinearLayout)view);
		} else
		if (view.getClass() == android.widget.RelativeLayout.class)
		{
			saveBackground(view);
			saveChildStyles((RelativeLayout)view);
		}
	}

	/**
	 * Layouts keep only their background; the textColor of their entry stays 0.
	 */
	private void saveBackground(View view)
	{
		SavedViewStyle style = new SavedViewStyle(this);
		style.background = view.getBackground();
		savedStyles.put(Integer.valueOf(view.getId()), style);
	}
	
	/**
	 * setBackground exists from Jelly Bean on; older releases use setBackgroundDrawable, which
	 * sets the same background.
	 */
	private static void setBackgroundCompat(View view, Drawable drawable)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			view.setBackgroundDrawable(drawable);
		else
			view.setBackground(drawable);
	}
}
