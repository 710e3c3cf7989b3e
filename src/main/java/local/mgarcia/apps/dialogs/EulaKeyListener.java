/*
 * Reports result 2 when HOME reaches the EULA dialog and lets the dialog handle it; any other key
 * returns true, so the dialog treats it as consumed.
 */
package local.mgarcia.apps.dialogs;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class EulaKeyListener implements DialogInterface.OnKeyListener {
	
	final EulaDialog owner;

	EulaKeyListener(EulaDialog eulaDialog) {
		owner = eulaDialog;
	}
	
	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			if ( owner.callback != null ) {
				owner.callback.onResult(2);				
			}
			return false;
		}
		return true;
	}
}
