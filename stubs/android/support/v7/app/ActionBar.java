package android.support.v7.app;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the support library's ActionBar (appcompat is not on Maven Central): it forwards
 * the calls the app makes, under their obfuscated names, to the platform action bar, and does
 * nothing when the theme has none.
 */
public class ActionBar {

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	/** setSubtitle */
	public void a(int resId) {
		if (bar != null) bar.setSubtitle(resId);
	}

	/** setDisplayHomeAsUpEnabled */
	public void a(boolean showHomeAsUp) {
		if (bar != null) bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	/** setBackgroundDrawable */
	public void a(Drawable background) {
		if (bar != null) bar.setBackgroundDrawable(background);
	}

	/** hide */
	public void b() {
		if (bar != null) bar.hide();
	}
}
