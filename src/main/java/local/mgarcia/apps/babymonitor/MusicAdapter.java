/*
 * List adapter for music entries. Each element of items is a HashMap read by its "NOM" and
 * "DURADA" keys, shown in a row inflated from element_musica.
 */
package local.mgarcia.apps.babymonitor;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import local.mgarcia.apps.babymonitor.demo.R;

public final class MusicAdapter extends BaseAdapter
{
    private Activity activity;
    private ArrayList items;
    /**
     * The inflater of this adapter's activity, like in the recordings adapter.
     */
    private LayoutInflater inflater = null;

    public MusicAdapter(Activity activity, ArrayList items)
    {
        this.activity = activity;
        this.items = items;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final int getCount()
    {
        return items.size();
    }

    public final Object getItem(int position)
    {
        // Both this and getItemId return the position itself rather than the map; callers that
        // need the row's data index items directly.
        return position;
    }

    public final long getItemId(int position)
    {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;
        // Recycled rows are reused, and a new one is inflated only when there is none to reuse.
        if (vi == null)
            vi = inflater.inflate(R.layout.element_musica, null);

        TextView nomArxiu = (TextView) vi.findViewById(R.id.nom_audio);
        TextView duradaArxiu = (TextView) vi.findViewById(R.id.duracio_audio);

        HashMap dadesArxiu = (HashMap) items.get(position);
        // The map values are cast to CharSequence, so a value of any other type throws
        // ClassCastException here.
        nomArxiu.setText((CharSequence)dadesArxiu.get("NOM"));
        duradaArxiu.setText((CharSequence)dadesArxiu.get("DURADA"));

        return vi;
    }
}
