/*
 * Holds one view's original background and text colour so that ThemeSwitcher can restore them
 * after night mode.
 */
package local.mgarcia.apps.babymonitor;

import android.graphics.drawable.Drawable;

final class SavedViewStyle
{
	public Drawable background;
	public int textColor;
	
	final ThemeSwitcher owner;

	SavedViewStyle(ThemeSwitcher themeSwitcher)
    {
        owner = themeSwitcher;
    }
}
