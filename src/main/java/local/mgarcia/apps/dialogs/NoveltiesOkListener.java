/*
 * Handles OK on the novelties dialog: stores true under the version key and dismisses, then
 * reports result 0 even if that block threw, since its exceptions are swallowed.
 */
package local.mgarcia.apps.dialogs;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class NoveltiesOkListener implements DialogInterface.OnClickListener {
final NoveltiesDialog owner;
private final SharedPreferences prefs;
private final String key;

NoveltiesOkListener(NoveltiesDialog noveltiesDialog, SharedPreferences prefs,
		String key) {
	this.owner = noveltiesDialog;
	this.prefs = prefs;
	this.key = key;
}

@Override
public final void onClick(DialogInterface dialog, int which) {
	try {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(key, true);
		ed.commit();
		dialog.dismiss();
	} catch (Exception e) {}
	if (owner.callback != null) {
		owner.callback.onResult(0);
	}

}
}
