/*
 * Settings shared with TickThread: what to capture, the ticking thread, the sleep interval in ms
 * and its run flag.
 */
package local.mgarcia.apps.mjpeg;

public final class FrameState {
	ViewCapture snapshotter;
	TickThread ticker;
	int interval;
	boolean running;
}
