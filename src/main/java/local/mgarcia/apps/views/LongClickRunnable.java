/*
 * Runs after the long-press delay and posts message 1 to the bar's longPressHandler, which then
 * calls notifyLongClick.
 */
package local.mgarcia.apps.views;

final class LongClickRunnable implements Runnable {

    final LongClickableSeekBar bar;

    LongClickRunnable(LongClickableSeekBar seekBar) {
        super();
        
        bar = seekBar;
    }

    @Override
    public final void run() {

        bar.longPressHandler.obtainMessage(1).sendToTarget();
    }

}
