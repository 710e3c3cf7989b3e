/*
 * Handles a pick from the song list: row which of songTable gives two values for the service's
 * playSong, and the first of them becomes the banner text.
 */
package local.mgarcia.apps.babymonitor;

import android.content.DialogInterface;

final class SongSelectListener implements DialogInterface.OnClickListener
{
    final BMVideoWalkieTalkie talkie;

    SongSelectListener(final BMVideoWalkieTalkie bmVideoWalkieTalkie) {
        super();
        this.talkie = bmVideoWalkieTalkie;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // which indexes songTable directly, so the list shown must be in the same order as
        // songTable.
        this.talkie.mService.playSong(this.talkie.songTable[which][0], this.talkie.songTable[which][1]);
        this.talkie.fixarTextBanner(this.talkie.songTable[which][0]);
    }
}
