/*
 * Timer task that, on each run, compares the time since the watchdog's last activity with interval
 * × maxMisses.
 */
package local.mgarcia.apps.watchdog;

import java.util.TimerTask;

final class WatchdogTask extends TimerTask {

    final Watchdog watchdog;

    private WatchdogTask(Watchdog watchdog) {
        super();

        this.watchdog = watchdog;
    }

    WatchdogTask(Watchdog watchdog, byte unused) {
        this(watchdog);
    }

    @Override
    public final void run() {

        // With interval 5000 and maxMisses 3, 15000 ms or more without a touch calls onTimeout;
        // anything less calls onAlive.
        if ((System.currentTimeMillis() - watchdog.lastActivity) >= (watchdog.interval * watchdog.maxMisses)) {

            watchdog.listener.onTimeout();
            if (watchdog.stopOnTimeout) {

                watchdog.stop();
            }
        }
        else {

            watchdog.listener.onAlive();
        }
    }
}
