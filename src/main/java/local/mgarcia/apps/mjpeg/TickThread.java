/*
 * Sleeps state.interval ms and asks state.snapshotter to save a snapshot, over and over;
 * exceptions, including the interrupt from MjpegServer.stop, are swallowed, so only clearing
 * state.running ends the loop.
 */
package local.mgarcia.apps.mjpeg;

final class TickThread extends Thread {
	
   	@Override
	public final void run() {
		this.state.running = true;
		while (this.state.running){
	    	try{
	      		TickThread.sleep(this.state.interval);
	      		this.state.snapshotter.saveSnapshot();
	      	} catch(Exception e){
	           
	        }
		}
	}
	
	FrameState state;  
}
