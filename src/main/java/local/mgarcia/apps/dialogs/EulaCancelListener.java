/*
 * Handles the EULA's Cancel button by finishing the owning activity first and then reporting
 * result 1 to the callback, if one is set.
 */
package local.mgarcia.apps.dialogs;

import android.content.DialogInterface;

final class EulaCancelListener implements DialogInterface.OnClickListener {
	
	final EulaDialog owner;

	EulaCancelListener(EulaDialog eulaDialog) {
		owner = eulaDialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {							
		owner.activity.finish();
		if ( owner.callback != null ) {
			owner.callback.onResult(1);				
		}
	}

}
