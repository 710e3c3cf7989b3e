package local.mgarcia.apps.babymonitor;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

final class MusicListItemClickListener implements AdapterView.OnItemClickListener
{
	final LlistaMusiques list;

    MusicListItemClickListener(LlistaMusiques musiques)
    {
        list = musiques;
    }

	
	/**
	 * The position indexes list.tracks; each entry is a map read for its "NOM_ABSOLUT" and "NOM"
	 * values, which are passed on in that order.
	 */
	public final void onItemClick(AdapterView adapterview, View view, int position, long l)
	{
		HashMap track = (HashMap)list.tracks.get(position);
		LlistaMusiques.startPlayback(list, (String)track.get("NOM_ABSOLUT"), (String)track.get("NOM"));
	}
}
