package android.support.v7.app;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the support library's ActionBar (appcompat is not on Maven Central): it forwards
 * the calls the app makes to the platform action bar, and does nothing when the theme has none.
 */
public class ActionBar {

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setSubtitle(int resId) {
		if (bar != null) bar.setSubtitle(resId);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		if (bar != null) bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setBackgroundDrawable(Drawable background) {
		if (bar != null) bar.setBackgroundDrawable(background);
	}

	public void hide() {
		if (bar != null) bar.hide();
	}
}
