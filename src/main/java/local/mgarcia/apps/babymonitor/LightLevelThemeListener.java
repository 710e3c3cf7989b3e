/*
 * Switches the theme from light-sensor readings: 15 lux or more turns night mode off, and 10 lux
 * or less turns it on. Readings between 10 and 15 lux change nothing, so the theme does not
 * flicker near one threshold.
 */
package local.mgarcia.apps.babymonitor;

import local.mgarcia.apps.sensors.SensorValueListener;

final class LightLevelThemeListener implements SensorValueListener
{
	final ThemeSwitcher switcher;

	LightLevelThemeListener(ThemeSwitcher themeSwitcher)
    {
        switcher = themeSwitcher;
    }

	public final void onValueChanged(float lux)
	{
		if (lux >= 15F && ThemeSwitcher.nightMode)
			switcher.applyTheme(false);
		else
		if (lux <= 10F && !ThemeSwitcher.nightMode)
			switcher.applyTheme(true);
	}
}
