/*
 * Shows a confirmation dialog whose message comes from a string resource and whose checkbox lets
 * the user suppress it next time. show reads a boolean preference under the given key; when it is
 * unset or the dialog is forced, it builds the view and wires ConfirmKeyListener,
 * ConfirmCancelListener and ConfirmOkListener, which report results through the shared callback
 * field. ConfirmOkListener writes the checkbox state back under the same key, so the next show
 * call decides from the user's choice.
 */
package local.mgarcia.apps.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import local.mgarcia.apps.babymonitor.demo.R;

/**
 * Modal dialog to display a confirmation info and mark it as accepted.
 * Dialog msg is allowed to be formatted in HTML and launched http links
 */
public final class ConfirmDialog {
	
	private Activity activity;
	private Boolean forced;
	/**
	 * Package-private so the listener classes can reach it; null when built with the forceShow
	 * constructor, in which case no results are reported.
	 */
	DialogCallback callback;
	
	public ConfirmDialog(Activity context, DialogCallback dialogCallback) {
		activity = context;
		forced = false;
		callback = dialogCallback;
	}	

	public ConfirmDialog(Activity activity, boolean forceShow) {
		this.activity = activity;
		forced = forceShow;
		callback = null;
	}

	public final void show(int title, int message, String what) {
		try {
			String optionKey = new String(what);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			boolean savedPref = prefs.getBoolean(optionKey, false);
			// Example: after the user ticked the box and pressed OK, the key holds true, so an
			// unforced call skips the dialog and reports result 3.
			if ( !savedPref || forced ) {				
				String confirmTitol = activity.getString(title);
				LayoutInflater adbInflater = LayoutInflater.from(activity);
				View confirmLayout = adbInflater.inflate(R.layout.alertdialog_textview_checkbox, null);
				TextView confirmTextView = (TextView) confirmLayout.findViewById(R.id.alertdialog_textview_fonsblanc_checkbox);
				confirmTextView.setVisibility(View.VISIBLE);
				confirmTextView.setMovementMethod(LinkMovementMethod.getInstance());
				confirmTextView.setClickable(false);
				confirmTextView.setLongClickable(false);
				CheckBox noMostrarCheckbox = (CheckBox) confirmLayout.findViewById(R.id.alertdialog_checkbox);
				// The box starts ticked only when a saved true value is being shown again by
				// force.
				noMostrarCheckbox.setChecked(savedPref);
				confirmTextView.setText(activity.getText(message));
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle( confirmTitol)
				       .setIcon(R.drawable.ic_dialog)
				       .setView(confirmLayout)
				       .setOnKeyListener(new ConfirmKeyListener(this))
				       .setCancelable(true)
				       .setOnCancelListener(new ConfirmCancelListener(this))
				       .setPositiveButton(android.R.string.ok, new ConfirmOkListener(this, prefs, optionKey, noMostrarCheckbox))
				       .create()
				       .show();
			} else {
				if ( callback != null ) {
					callback.onResult(3);				
				}
			}
		} catch (Exception e) {
			//ignore
		}
		
	}

}
