/*
 * Shows the license agreement once per app version code and records acceptance in default shared
 * preferences. show builds a key from the prefix and the installed version code; when no true
 * value is stored under it, it displays a non-cancelable dialog whose OK and Cancel buttons are
 * handled by EulaOkListener and EulaCancelListener, while EulaKeyListener watches HOME. Those
 * listeners reach activity and callback through package-private fields.
 */
package local.mgarcia.apps.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import local.mgarcia.apps.babymonitor.demo.R;
import local.mgarcia.apps.util.HtmlUtils;

/**
 * Modal dialog to display the End-User License Agreement (EULA) and mark it as accepted.
 */
public final class EulaDialog {
	
	Activity activity;
	DialogCallback callback;
	/**
	 * Combined with the version code, so version code 12 gives the key eula_12 and raising the
	 * version code asks for acceptance again.
	 */
	private String keyPrefix = "eula_";
	private boolean forceShow = false;

	public EulaDialog(Activity context, DialogCallback dialogCallback) {
		this.activity = context;
		this.callback = dialogCallback;
	}

	/**
	 * Returns null if the package manager cannot find this app's own package; show then fails on
	 * the version code and returns false.
	 */
	private PackageInfo getPackageInfo() {
		PackageInfo pi = null;
		try {
			pi = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(),
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}

	/**
	 * Returns true only when the dialog was put on screen; when already accepted it returns false
	 * and reports 3, and on any exception it returns false without a callback.
	 */
	public final boolean show() {
		boolean capDialog = false;
		try {
			PackageInfo versionInfo = getPackageInfo();
			String versionKey = keyPrefix + versionInfo.versionCode;
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(activity);
			boolean savedPref = prefs.getBoolean(versionKey, false);
			
			if (!savedPref || forceShow) {
				String titol = activity.getString(R.string.dlg_Titol_Eula);
				LayoutInflater adbInflater = LayoutInflater.from(activity);
				View eulaLayout = adbInflater.inflate(
						R.layout.alertdialog_textview, null);
				TextView textView = (TextView) eulaLayout.findViewById(R.id.alertdialog_textview_fonsblanc);
				textView.setVisibility(View.VISIBLE);
				textView.setMovementMethod(LinkMovementMethod.getInstance());
				textView.setClickable(false);
				textView.setLongClickable(false);
				String apk_description = activity.getString(R.string.dlg_Desc_Eula, "Google Play");				
			    textView.setText(HtmlUtils.toHtml(apk_description));
				AlertDialog.Builder builder = new AlertDialog.Builder(
						activity);
				builder.setTitle(titol)
						.setIcon(R.drawable.ic_dialog)
						.setView(eulaLayout)
						.setOnKeyListener(new EulaKeyListener(this))
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, new EulaOkListener(this, prefs, versionKey))
						.setNegativeButton(android.R.string.cancel, new EulaCancelListener(this))
						.create().show();
				capDialog = true;
			} else {
				if (callback != null) {
					callback.onResult(3);
				}
			}
		} catch (Exception e) {
			// ignore
		}
		return capDialog;
	}

}
