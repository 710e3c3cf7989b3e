/*
 * Runs the background loop that pulls frames from the view's MJPEG stream. It connects to
 * view.url, stores each decoded frame in view.frame and posts message 1 to view.handler so the
 * handler's thread draws it. On a read error that is not an interruption it posts message 3,
 * closes the reader and connects again. The loop ends when view.running turns false or
 * view.streamer names another thread.
 */
package local.mgarcia.apps.mjpeg;

public final class FrameReaderThread extends Thread {

    final MJPEGView view;

    public FrameReaderThread(MJPEGView mjpegView) {
        super();

        view = mjpegView;
    }

    @Override
    public final void run() {
        if (view.url != null) {
            view.reader = MjpegInputStream.connect(view.url);
            // Checking view.streamer == this lets a newer thread take over: this loop exits on its
            // next pass once the field names another thread.
            while (view.running && view.streamer == this) {
                boolean reconnecting = false;
                try {
                    view.frame = view.reader.readFrame();
                }
                catch (Exception e) {
                    /* si bloquejat -> provoca excepcio -> sortir d'obtenir frames i tancar la connexio */
                    /* si no bloquejat -> provoca excepcio -> tancar i reiniciar connexio */
                    if (interrupted() == false) {
                        // Message 3 makes the handler call onStreamStop before the reconnect
                        // below.
                        view.handler.obtainMessage(3).sendToTarget();
                        if (view.reader != null) {
                            try {
                                view.reader.close();
                            }
                            catch (Exception ex) {}
                            view.reader = null;
                        }
                        view.reader = MjpegInputStream.connect(view.url);
                        // The reconnecting flag keeps this pass from posting a draw, since
                        // view.frame was not updated.
                        reconnecting = true;
                    }
                }
                // Thread.interrupted() also clears the interrupt flag. While view.drawing is true
                // no message is posted, and the next read overwrites view.frame, so frames are
                // dropped rather than queued.
                if (interrupted() == false && view.drawing == false && reconnecting == false) {
                    view.handler.obtainMessage(1).sendToTarget();
                }
            }
        }
        // A thread that a later setSource replaced leaves the reader to its successor.
        if (view.reader != null && (view.streamer == null || view.streamer == this)) {
            try { view.reader.close(); }
            catch (Exception e) {}
            view.reader = null;
        }
    }
}
