package local.mgarcia.apps.babymonitor;

import android.content.Intent;
import android.view.View;

/**
 * Opens the system's audio picker; its result comes back to the music list with request code 0.
 */
final class AddMusicClickListener implements View.OnClickListener
{
    final LlistaMusiques list;

    AddMusicClickListener(LlistaMusiques list)
    {
        this.list = list;
    }

    public final void onClick(View v)
    {
        // With CATEGORY_OPENABLE, the picker offers only audio items that can be opened as a
        // stream.
        final Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("audio/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        this.list.startActivityForResult(pick, 0);
    }
}
