/*
 * Reports result 2 (dismissed) to the owning ConfirmDialog's callback when its dialog is
 * cancelled, reading the callback at cancel time so a null callback is skipped.
 */
package local.mgarcia.apps.dialogs;

import android.content.DialogInterface;

final class ConfirmCancelListener implements DialogInterface.OnCancelListener {
	
	final ConfirmDialog owner;

	ConfirmCancelListener(ConfirmDialog confirmDialog) {
		owner = confirmDialog;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if ( owner.callback != null ) {
			owner.callback.onResult(2);				
		}
	}

}
