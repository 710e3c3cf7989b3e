/*
 * List adapter for recordings. Each element of items is a HashMap read by its "NOM", "DURACIO" and
 * "TAMANY" keys, shown in a row inflated from element_gravacio.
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

public final class RecordingsAdapter extends BaseAdapter
{
    private Activity activity;
    private ArrayList items;
    /**
     * The inflater of this adapter's activity.
     */
    private LayoutInflater inflater = null;

    public RecordingsAdapter(Activity activity, ArrayList items)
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
        // Both this and getItemId return the position rather than the map;
        // RecordingItemClickListener reads the data from the activity's own list instead.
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
            vi = inflater.inflate(R.layout.element_gravacio, null);

        TextView nomArxiu = (TextView) vi.findViewById(R.id.nom_audio);
        TextView duradaArxiu = (TextView) vi.findViewById(R.id.duracio_audio);
        TextView tamanyArxiu = (TextView) vi.findViewById(R.id.tamany_audio);

        HashMap dadesArxiu = (HashMap) items.get(position);
        // The map values are cast to CharSequence, so a value of another type throws
        // ClassCastException; a missing key gives null, which setText accepts as empty.
        nomArxiu.setText((CharSequence)dadesArxiu.get("NOM"));
        duradaArxiu.setText((CharSequence)dadesArxiu.get("DURACIO"));
        tamanyArxiu.setText((CharSequence)dadesArxiu.get("TAMANY"));

        return vi;
    }
}
