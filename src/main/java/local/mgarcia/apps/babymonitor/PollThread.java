package local.mgarcia.apps.babymonitor;

/**
 * Repeats connection attempts until cancelled or until attempts reaches timeoutMs; each attempt
 * waits for resume() and takes at least 5 seconds.
 */
class PollThread extends Thread
{
    final MonitorController owner;

    boolean waiting = true;
    private boolean running;
    private long startTime;
    private long endTime;

    PollThread(MonitorController controller)
    {
        owner = controller;
    }

    public void run()
    {
        this.running = true;

        owner.attempts = 0;

        this.setName(PollThread.class.getSimpleName());

        // timeoutMs is compared with an attempt count, so 5000 means 5000 attempts, not
        // milliseconds.
        while ((this.running) && (owner.attempts < owner.timeoutMs))
        {
            startTime = System.currentTimeMillis();

            owner.attempts++;

            // Notifica a l'usuari l'inici de la conexió
            owner.handler.obtainMessage(32).sendToTarget();

            // Set before entering the monitor; the loop checks waiting and running before each
            // wait, so a resume() or cancel() that comes first is not missed, and rechecks them
            // after spurious wakeups.
            this.waiting = true;
            synchronized (this)
            {
                while ((this.waiting) && (this.running))
                {
                    try
                    {
                        this.wait();
                    }
                    catch (Exception e) {}
                }
            }

            endTime = System.currentTimeMillis();

            // Ens assegurem d'exectuar el connect cada 5 segons màxim
            if ((this.running) && ((endTime - startTime) < 5000))
            {
                try
                {
                  this.sleep(5000 - (endTime - startTime));
                }
                catch (InterruptedException e) {}
            }
        }

        // After cancel(), running is false and none of these messages are posted.
        if (this.running)
        {
            owner.state = 0;

            if ((owner.attempts >= owner.timeoutMs) && (owner.handler != null))
                owner.handler.obtainMessage(22).sendToTarget();

            if (owner.handler != null)
                owner.handler.obtainMessage(34).sendToTarget();
        }
    }

    /**
     * Sets running and notifies under the lock so the wait loop exits; the interrupt breaks out of
     * the padding sleep.
     */
    public final void cancel()
    {
        synchronized (this)
        {
            this.running = false;
            this.notify();
        }
        this.interrupt();
    }
}
