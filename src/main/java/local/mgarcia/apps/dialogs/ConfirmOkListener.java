/*
 * Handles OK on the confirmation dialog: stores the checkbox state under the dialog's preference
 * key, dismisses the dialog and reports result 0.
 */
package local.mgarcia.apps.dialogs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

final class ConfirmOkListener implements DialogInterface.OnClickListener {
	
	final ConfirmDialog owner;
	private final SharedPreferences prefs;
	private final String key;
	private final CheckBox checkBox;

	ConfirmOkListener(ConfirmDialog confirmDialog, SharedPreferences prefs,
			String key, CheckBox checkBox) {
		owner = confirmDialog;
		this.prefs = prefs;
		this.key = key;
		this.checkBox = checkBox;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		try {
			SharedPreferences.Editor ed = prefs.edit();
			boolean noMostrar = checkBox.isChecked();
			ed.putBoolean(key, noMostrar);
			ed.commit();
			dialog.dismiss();
		} catch (Exception e) {
			//ignore
		}
		// The callback fires even when saving or dismissing threw, because the block above
		// swallows its exceptions.
		if ( owner.callback != null ) {
			owner.callback.onResult(0);				
		}
	}

}
