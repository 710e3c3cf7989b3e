/*
 * Reports result 2 when HOME reaches the novelties dialog and lets the dialog handle it; any other
 * key returns true, so the dialog treats it as consumed.
 */
package local.mgarcia.apps.dialogs;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class NoveltiesKeyListener implements DialogInterface.OnKeyListener {
	
	final NoveltiesDialog owner;

	NoveltiesKeyListener(NoveltiesDialog noveltiesDialog) {
		owner = noveltiesDialog;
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
