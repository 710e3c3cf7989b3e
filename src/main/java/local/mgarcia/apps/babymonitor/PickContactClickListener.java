/*
 * Lets the user pick a phone number. It opens the system picker on the phone data rows, and the
 * choice returns to the dialog's onActivityResult under request code 1.
 */
package local.mgarcia.apps.babymonitor;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

final class PickContactClickListener implements View.OnClickListener
{
    final DialogSeleccionarContacte dialog;

    PickContactClickListener(DialogSeleccionarContacte dialog)
    {
        this.dialog = dialog;
    }

    public final void onClick(View v)
    {
        Intent mIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        this.dialog.startActivityForResult(mIntent, 1);
    }
}
