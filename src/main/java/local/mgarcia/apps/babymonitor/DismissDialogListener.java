/*
 * Handles a dialog button for Contactar by doing nothing; it only keeps the screen it was made
 * for.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class DismissDialogListener implements DialogInterface.OnClickListener
{
    final Contactar contactar;

    DismissDialogListener(Contactar contactar)
    {
        this.contactar = contactar;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
    }
}
