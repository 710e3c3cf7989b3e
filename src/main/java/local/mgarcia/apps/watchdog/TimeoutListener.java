/*
 * Receives each Watchdog poll result: timed out or still alive.
 */
package local.mgarcia.apps.watchdog;

public interface TimeoutListener {

    public void onTimeout();

    public void onAlive();
}
