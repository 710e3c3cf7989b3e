/*
 * Starts playback of the recording that was tapped.
 */
package local.mgarcia.apps.babymonitor;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

final class RecordingItemClickListener implements AdapterView.OnItemClickListener
{
    final LlistaGravacions recordings;

    RecordingItemClickListener(LlistaGravacions recordings)
    {
        this.recordings = recordings;
    }

    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // position indexes recordings.recordings directly, so that list must be in the order the
        // list view shows. The "NOM_ABSOLUT" path and the "NOM" name are passed to startPlayback.
        HashMap<String, String> item = (HashMap<String, String>) this.recordings.recordings.get(position);
        String path = item.get("NOM_ABSOLUT");
        LlistaGravacions.startPlayback(this.recordings, path, item.get("NOM"));
    }
}
