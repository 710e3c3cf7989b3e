/*
 * Events that MjpegServer relays from its handler: decoder start and stop, each published frame,
 * and full-screen requests.
 */
package local.mgarcia.apps.mjpeg;

public interface StreamListener {
    public void onDecoderStart();
    public void onDecoderStop();
    public void onDecoderRefresh();
    public void onDecoderFullscreen();
}
