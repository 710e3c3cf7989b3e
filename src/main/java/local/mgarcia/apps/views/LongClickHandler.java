/*
 * Delivers message 1, posted by LongClickRunnable, to the bar's notifyLongClick on this handler's
 * thread; other codes are ignored.
 */
package local.mgarcia.apps.views;

import android.os.Handler;
import android.os.Message;

final class LongClickHandler extends Handler {

    final LongClickableSeekBar bar;

    LongClickHandler(LongClickableSeekBar seekBar) {
        super();
        
        bar = seekBar;
    }

    @Override
    public final void handleMessage(Message msg) {

        if (msg.what == 1) {

            bar.notifyLongClick();
        }
    }
}
