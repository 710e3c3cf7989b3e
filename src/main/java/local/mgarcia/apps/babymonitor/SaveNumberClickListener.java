/*
 * Saves the typed phone number and returns it to the caller.
 */
package local.mgarcia.apps.babymonitor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

final class SaveNumberClickListener implements View.OnClickListener
{
    final DialogSeleccionarContacte dialog;

    SaveNumberClickListener(DialogSeleccionarContacte dialog)
    {
        this.dialog = dialog;
    }

    public final void onClick(View v)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.dialog.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();

        // The text is stored as typed, even when empty. commit() writes synchronously, so the
        // preference is saved before the screen finishes.
        editor.putString("numTelefonAvis", this.dialog.numberInput.getText().toString());
        editor.commit();

        Intent i = new Intent();
        // The same text goes back under the "telefon" extra with RESULT_OK.
        i.putExtra("telefon", this.dialog.numberInput.getText().toString());
        this.dialog.setResult(Activity.RESULT_OK, i);
        this.dialog.finish();
    }
}
