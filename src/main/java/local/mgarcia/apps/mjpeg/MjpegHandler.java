/*
 * Delivers the frame reader's message codes on the handler's thread: code 1 calls onStreamStart
 * then drawFrame, code 3 calls onStreamStop, and other codes are ignored.
 */
package local.mgarcia.apps.mjpeg;

import android.os.Handler;
import android.os.Message;

final class MjpegHandler extends Handler {

    final MJPEGView view;

    MjpegHandler(MJPEGView mjpegView) {
        super();

        view = mjpegView;
    }

    @Override
    public final void handleMessage(Message msg) {

        switch(msg.what) {
            
            case 1:
                view.onStreamStart();
                view.drawFrame();
                break;
            
            case 3:
                view.onStreamStop();
                break;
        }
    }
}
