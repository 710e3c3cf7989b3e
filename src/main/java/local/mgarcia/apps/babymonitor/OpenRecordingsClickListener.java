/*
 * A dialog button that opens the LlistaGravacions screen. The intent is built from the application
 * context but started from the cangur activity.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;
import android.content.Intent;

final class OpenRecordingsClickListener implements DialogInterface.OnClickListener
{
    final BMCangur cangur;

    OpenRecordingsClickListener(BMCangur cangur)
    {
        this.cangur = cangur;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        this.cangur.startActivity(new Intent(this.cangur.getApplicationContext(), LlistaGravacions.class));
    }
}
