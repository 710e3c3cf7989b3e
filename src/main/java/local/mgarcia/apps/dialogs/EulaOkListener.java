/*
 * Handles OK on the EULA dialog: stores true under the version key, reports result 0 and then
 * dismisses. A failed commit is swallowed, so the callback still fires even though acceptance may
 * not be saved.
 */
package local.mgarcia.apps.dialogs;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class EulaOkListener implements DialogInterface.OnClickListener {
	
	final EulaDialog owner;
	private final SharedPreferences prefs;
	private final String key;

	EulaOkListener(EulaDialog eulaDialog, SharedPreferences prefs, String key) {
		owner = eulaDialog;
		this.prefs = prefs;
		this.key = key;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		try {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean(key, true);
			ed.commit();
		} catch (Exception e) {
		}


		if ( owner.callback != null ) {
			owner.callback.onResult(0);				
		}
		
		dialog.dismiss();
	}

}
