/*
 * Cancels the contact picker: it finishes DialogSeleccionarContacte with RESULT_CANCELED and an
 * empty intent, so the caller gets no "telefon" extra, unlike SaveNumberClickListener.
 */
package local.mgarcia.apps.babymonitor;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class CancelResultClickListener implements View.OnClickListener
{
    final DialogSeleccionarContacte dialog;

    CancelResultClickListener(DialogSeleccionarContacte dialog)
    {
        this.dialog = dialog;
    }

    public final void onClick(View v)
    {
        Intent i = new Intent();
        this.dialog.setResult(Activity.RESULT_CANCELED, i);
        this.dialog.finish();
    }
}
