/*
 * Detects inactivity: start schedules a WatchdogTask on a Timer every interval ms, and callers
 * call touch to record activity. When interval × maxMisses ms pass without a touch, the task calls
 * onTimeout and, since stopOnTimeout starts true, stops the watchdog.
 */
package local.mgarcia.apps.watchdog;

import java.util.Timer;

public class Watchdog {

    private static final String TAG = Watchdog.class.getSimpleName();

    int interval;
    int maxMisses;
    TimeoutListener listener;

    long lastActivity;
    boolean stopOnTimeout;


    private boolean running;
    private Timer timer;

    private WatchdogTask task;

    public Watchdog(int pollInterval, int missesMax, TimeoutListener registeredListener) {

        interval = 5000; // poll interval default (5 segons)
        maxMisses = 3; // limit timeout default
        listener = null;

        // The constructor arguments overwrite the defaults just set.
        interval = pollInterval;
        maxMisses = missesMax;
        listener = registeredListener;

        running = false;
        stopOnTimeout = true;
    }

    public final void start() {

        lastActivity = System.currentTimeMillis();
        timer = new Timer();
        task = new WatchdogTask(this, (byte) 0);
        // Delay 0 runs the first check at once, just after lastActivity was reset.
        timer.schedule(task, 0, interval);
        running = true;
    }

    public final void setMaxMisses(int limit) {

        maxMisses = limit;
        // Changing the limit also restarts the count from now.
        lastActivity = System.currentTimeMillis();
    }

    public final void setInterval(int newInterval) {

        interval = newInterval;
        // A running Timer keeps its old period, so the new interval applies only through stop and
        // start, which also resets lastActivity.
        if (running) {
            stop();
            start();
        }
    }

    public final void touch() {

        lastActivity = System.currentTimeMillis();
    }

    public final void stop() {

        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (task != null) {
            task = null;
        }
        running = false;
    }
}
