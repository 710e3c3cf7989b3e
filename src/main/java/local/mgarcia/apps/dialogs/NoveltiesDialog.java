/*
 * Shows a what's-new dialog once per app version code, keyed in default shared preferences by the
 * prefix plus the version code. show checks the stored flag, builds the dialog with the version
 * name appended to the title, and wires NoveltiesKeyListener and NoveltiesOkListener, which share
 * the callback field. OK stores the flag, so the dialog stays hidden until the version code
 * changes.
 */
package local.mgarcia.apps.dialogs;

import android.app.AlertDialog;
import android.content.Context;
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
 * Modal dialog to show new features on update time.
 */
public final class NoveltiesDialog {
	
	private Context context;
	DialogCallback callback;
	private String keyPrefix = "novetats_";
	private boolean forceShow = false;

	public NoveltiesDialog(Context context, DialogCallback dialogCallback) {
		this.context = context;
		this.callback = dialogCallback;
	}

	public final void show() {
		try {
			PackageInfo versionInfo = getPackageInfo();
			String versionKey = keyPrefix + versionInfo.versionCode;
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			boolean savedPref = prefs.getBoolean(versionKey, false);
			if (!savedPref || forceShow) {
				String novetatsTitol = context
						.getString(R.string.dlg_Titol_Novetats);
				// A null versionName leaves the title as the resource text alone; otherwise the
				// version name goes on a second line.
				if (versionInfo.versionName != null)
					novetatsTitol += "\n"+versionInfo.versionName;

				LayoutInflater adbInflater = LayoutInflater.from(context);
				View novetatsLayout = adbInflater.inflate(
						R.layout.alertdialog_textview, null);
				TextView novetatsTextView = (TextView) novetatsLayout
						.findViewById(R.id.alertdialog_textview_fonsblanc);
				novetatsTextView.setVisibility(View.VISIBLE);
				novetatsTextView.setMovementMethod((LinkMovementMethod.getInstance()));
				novetatsTextView.setClickable(false);
				novetatsTextView.setLongClickable(false);
				// The second argument is passed as a format argument to the description resource.
				String description = context.getString(R.string.dlg_Desc_Novetats, "Google Play");
				novetatsTextView.setText(HtmlUtils.toHtml(description));
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(novetatsTitol)
						.setIcon(R.drawable.ic_dialog)
						.setView(novetatsLayout)
						.setOnKeyListener(new NoveltiesKeyListener(this))
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, new NoveltiesOkListener(this, prefs, versionKey))
						.create()
						.show();
			} else {
				if (callback != null) {
					callback.onResult(3);
				}
			}
		} catch (Exception e) {
			// Errors, including a null PackageInfo reaching versionCode, are printed only when
			// forceShow is set; otherwise show ends silently with no callback.
			if (forceShow) {
				e.printStackTrace();
			}
		}
		
	}	

	/**
	 * Returns null when the app's own package is not found, which sends show down its exception
	 * path.
	 */
	private PackageInfo getPackageInfo() {
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi;
	}



}
