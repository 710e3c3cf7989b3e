/*
 * Builds a screen that can appear over the lock screen, with a title, an HTML description and
 * three buttons whose listeners are created with the activity. onCreate adds four window flags,
 * fills the views and picks an orientation from the screen size; onDestroy clears the same flags.
 * Buy and rate open a URI and then finish the activity; continue returns to MenuBabyMonitor.
 */
package local.mgarcia.apps.babymonitor.demo;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Screen offering to buy, rate or keep using the demo.
 */
public class FiAnormal extends ActionBarActivity
{
	TextView titleView;
	TextView descView;
	Button buyButton, rateButton, continueButton;
	/**
	 * Kept from onCreate so that onDestroy can clear the same flags; it stays null if onCreate
	 * never reached getWindow.
	 */
	private Window window = null;

	/**
	 * Created during field initialization, before onCreate runs; each listener only stores this
	 * activity and uses it later, when clicked.
	 */
	private View.OnClickListener buyListener = new BuyClickListener(this);
	private View.OnClickListener rateListener = new RateClickListener(this);
	private View.OnClickListener continueListener = new ContinueClickListener(this);

	@Override
	protected void onCreate(
			final Bundle insta)
	{
		super.onCreate(insta);

		window = getWindow();
		// These flags dismiss a non-secure keyguard, let the window show over the lock screen,
		// keep the screen on and turn it on when the activity appears.
		window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.addFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

		setContentView(R.layout.fi_anormal);
		getSupportActionBar().setSubtitle(R.string.app_name_subtitolDemo);

		/* Views */
		this.titleView = (TextView) findViewById(R.id.etqTitolFiAnormal);
		this.descView = (TextView) findViewById(R.id.etqDescFiAnormal);
		this.buyButton = (Button) findViewById(R.id.btnFiAnormal1);
		this.rateButton = (Button) findViewById(R.id.btnFiAnormal2);
		this.continueButton = (Button) findViewById(R.id.btnFiAnormal3);

		// The description is a format resource filled with a store name, then converted by
		// HtmlUtils.toHtml before it is shown.
		String desc = getString(R.string.etqDescDemostracio, "Google Play");
		this.titleView.setText(R.string.etqTitolDemostracio);
		this.descView.setText(local.mgarcia.apps.util.HtmlUtils.toHtml(desc));
		this.buyButton.setText(R.string.comprar);
		this.buyButton.setVisibility(View.VISIBLE);
		this.buyButton.setOnClickListener(buyListener);
		this.rateButton.setText(R.string.puntuar);
		this.rateButton.setVisibility(View.VISIBLE);
		this.rateButton.setOnClickListener(rateListener);
		this.continueButton.setText(R.string.continuar);
		this.continueButton.setVisibility(View.VISIBLE);
		this.continueButton.setOnClickListener(continueListener);

		/* Fonts */
		Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-LightItalic.ttf");
		this.titleView.setTypeface(typeface);

		/* Orientation */
		boolean applyPortrait = true;
		local.mgarcia.apps.util.ScreenHelper helper = new local.mgarcia.apps.util.ScreenHelper(getApplicationContext());
		// Only SCREENLAYOUT_SIZE_SMALL clears applyPortrait; every other listed size, and any
		// value not matched, leaves it true.
		switch(helper.getScreenLayout())
		{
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
		// Example: a normal screen with auto-rotate on gets SCREEN_ORIENTATION_SENSOR, while a
		// small screen, or any screen with auto-rotate off, is locked to portrait.
		if(applyPortrait && helper.isAutoRotateEnabled())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if(window != null)
		{
			window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		}
	}
}
