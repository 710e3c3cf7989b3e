/*
 * Callbacks that MJPEGView forwards when its stream starts and stops.
 */
package local.mgarcia.apps.mjpeg;

public interface ViewListener {
	public void onStreamStart();
	public void onStreamStop();
}
