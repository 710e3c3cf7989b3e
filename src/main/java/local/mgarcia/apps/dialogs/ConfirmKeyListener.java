/*
 * Reports result 2 when HOME reaches the confirmation dialog and lets the dialog handle that key;
 * every other key returns true, which marks it as consumed so the dialog does not act on it.
 */
package local.mgarcia.apps.dialogs;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Listener to track KeyEvent.KEYCODE_HOME while the dialog is open.
 */
final class ConfirmKeyListener implements DialogInterface.OnKeyListener {
	
	final ConfirmDialog owner;

	ConfirmKeyListener(ConfirmDialog confirmDialog) {
		owner = confirmDialog;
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
