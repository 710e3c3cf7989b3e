package local.marc.flash;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

/**
 * Stand-in for the flash library's white screen (outside code that cannot be had): a plain white
 * full-screen activity at full brightness, used as a light where there is no camera flash. It
 * closes on the broadcast ACTION_CLOSE.
 */
public class PantallaBlanca extends Activity {

	public static final String ACTION_CLOSE = "local.example.app.flash.tancarPantallaBlanca";

	private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
		getWindow().setAttributes(attributes);
		View white = new View(this);
		white.setBackgroundColor(Color.WHITE);
		setContentView(white);
		registerReceiver(closeReceiver, new IntentFilter(ACTION_CLOSE));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(closeReceiver);
		super.onDestroy();
	}
}
