/*
 * Refreshes the contact dialog as the user types.
 */
package local.mgarcia.apps.babymonitor;

import android.text.Editable;
import android.text.TextWatcher;

final class ContactFilterWatcher implements TextWatcher
{
    final DialogSeleccionarContacte dialog;

    ContactFilterWatcher(DialogSeleccionarContacte dialog)
    {
        this.dialog = dialog;
    }

    public final void afterTextChanged(Editable s) {}

    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    /**
     * Runs on every change to the text, deletions included, and calls dialog.updateName() each
     * time; the other two callbacks do nothing.
     */
    public final void onTextChanged(CharSequence s, int start, int before, int count)
    {
        this.dialog.updateName();
    }
}
