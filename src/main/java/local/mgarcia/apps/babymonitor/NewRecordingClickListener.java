/*
 * Opens the GravadorVeu screen from the recordings list with an explicit intent and asks for no
 * result back.
 */
package local.mgarcia.apps.babymonitor;

import android.content.Intent;
import android.view.View;

final class NewRecordingClickListener implements View.OnClickListener
{
    final LlistaGravacions recordings;

    NewRecordingClickListener(LlistaGravacions recordings)
    {
        this.recordings = recordings;
    }

    public final void onClick(View v)
    {
        final Intent record = new Intent();
        record.setClass(this.recordings, GravadorVeu.class);
        this.recordings.startActivity(record);
    }
}
