/*
 * Opens the contact picker activity when the phone-number preference is clicked. It attaches the
 * same intent to that preference and starts the activity for a result with request code 1.
 */
package local.mgarcia.apps.babymonitor;

import android.content.Intent;
import android.preference.Preference;

final class ContactPickerPreferenceClickListener implements
        Preference.OnPreferenceClickListener {
	
    final Preferencies preferences;

    ContactPickerPreferenceClickListener(Preferencies preferencies) {
        preferences = preferencies;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
    	// Keys are compared ignoring case. Clicks on any other preference do nothing but are still
    	// reported as handled, because the method returns true.
    	if (preference.getKey().compareToIgnoreCase("numTelefonAvis") == 0) {
			Intent intent = new Intent(preferences, local.mgarcia.apps.babymonitor.DialogSeleccionarContacte.class);
			preferences.getPreferenceManager().findPreference("numTelefonAvis").setIntent(intent);
			preferences.startActivityForResult(intent, 1);
        }
        return true;
    }
}
