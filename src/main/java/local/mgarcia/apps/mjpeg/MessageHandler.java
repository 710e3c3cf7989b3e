/*
 * Handler that turns message codes posted from worker threads into calls on MjpegServer, made on
 * the handler's own thread. The four decoder codes forward to the server's listener callbacks.
 * MSG_CLIENT_TERMINATED removes the finished client from the server's map and recounts the
 * clients.
 */
package local.mgarcia.apps.mjpeg;

import android.os.Handler;
import android.os.Message;

final class MessageHandler extends Handler {

    MessageHandler(MjpegServer mjpegServer){
		this.owner = mjpegServer;		
	}
    
    @Override
    public final void handleMessage(final Message msg) {
    	switch(msg.what) {
	    	case MSG_DECODER_START:owner.onDecoderStart();return;
	    	case MSG_DECODER_STOP:owner.onDecoderStop();return;
	    	case MSG_DECODER_REFRESH:owner.onDecoderRefresh();return;
	    	case MSG_DECODER_FULLSCREEN:owner.onDecoderFullscreen();return;
	    	case MSG_CLIENT_TERMINATED: 
	    		
	    		synchronized(owner.clients) {
	    			 // obj is the Long thread id posted by ClientThread.closeResources, which
	    			 // matches the map's Long keys; the locks are taken clients first, then
	    			 // clientCount.
	    			 owner.clients.remove(msg.obj);
	    			 synchronized(owner.clientCount) {
	    				 owner.clientCount = owner.clients.size();
	    			 }
	    		}		
	    		return;
		     default: return;
			     
    	}
	}
    
    final public static int MSG_DECODER_START = 0;
    final public static int MSG_DECODER_STOP = 1;
    final public static int MSG_CLIENT_TERMINATED = 2;
    final public static int MSG_DECODER_REFRESH = 3;
    final public static int MSG_DECODER_FULLSCREEN = 4;
    final MjpegServer owner;
}
