/*
 * Receives the seek bar on which a long press completed.
 */
package local.mgarcia.apps.views;

public interface LongClickListener {

    public void onLongClick(LongClickableSeekBar seekBar);
}
