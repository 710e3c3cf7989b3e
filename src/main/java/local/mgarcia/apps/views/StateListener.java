/*
 * Receives the integer state codes that Preview reports for its surface.
 */
package local.mgarcia.apps.views;

public interface StateListener {

    public void onStateChanged(int state);
}
