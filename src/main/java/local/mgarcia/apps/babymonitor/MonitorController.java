/*
 * Drives a Wi-Fi or Bluetooth StateMonitor and, in sender mode, a PollThread that sends message 32
 * to the handler on each attempt. start() polls at once if the source is active; otherwise it
 * posts 35 and enables the source. SourceEventHandler then calls startThread() on states 2, 4 or
 * 6. state becomes 1 while enabling and 2 while polling, and is otherwise 0. resume() wakes the
 * poller, and release() ends the poller and the source.
 */
package local.mgarcia.apps.babymonitor;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import local.mgarcia.apps.netstate.BluetoothMonitor;
import local.mgarcia.apps.netstate.StateListener;
import local.mgarcia.apps.netstate.StateMonitor;
import local.mgarcia.apps.netstate.WifiMonitor;

public class MonitorController
{
    private static final String TAG = MonitorController.class.getSimpleName();
    private Context context;
    private int mode;
    int state;
    Handler handler;
    private PollThread thread = null;
    StateMonitor source = null;
    private StateListener listener;

    int attempts;
    /**
     * PollThread counts attempts against this value, not milliseconds: up to 5000 attempts, each
     * lasting at least 5 s.
     */
    int timeoutMs;

    public MonitorController(Context context, int mode,
                             Handler handler, StateMonitor source)
    {
        this.listener = new SourceEventHandler(this);
        this.context = context;

        this.handler = handler;

        this.timeoutMs = 5000;

        if (source != null)
        {
            // 1: Wi-Fi source, otherwise Bluetooth
            if (source.getState() == 1)
            {
                // A new monitor is built around the given source's manager so that its events
                // reach this controller's listener. The tethering flag is copied because start()
                // will not enable Wi-Fi while tethering.
                this.source = new WifiMonitor(this.context, this.listener, (android.net.wifi.WifiManager) source.getManager());
                ((WifiMonitor) this.source).setTethering(((WifiMonitor) source).isTethering());
            }
            else
                this.source = new BluetoothMonitor(this.context, this.listener, (BluetoothAdapter) source.getManager());
        }

        this.mode = mode;

        this.state = 0;
    }

    public final int getState()
    {
        return state;
    }

    public final int getAttempts()
    {
        return attempts;
    }

    /**
     * Returns false only when there is no source or a Wi-Fi source is tethering; otherwise it
     * returns true, even while the source is still being enabled.
     */
    public final boolean start()
    {
        boolean ret = true;

        if (this.source == null)
            ret = false;
        else
        {
            if (this.source.isActive())
                this.startThread();
            else
            {
                this.state = 1;
                this.handler.obtainMessage(35).sendToTarget();

                this.source.start();

                if (this.source.getState() != 1)
                    this.source.enable();
                else
                {
                    if (((WifiMonitor) this.source).isTethering())
                        ret = false;
                    else
                        this.source.enable();
                }
            }
        }

        return ret;
    }

    final void startThread()
    {
        // In sender mode, a thread is created only if none exists and state is not 2, so repeated
        // source events cannot start a second poller; other modes only report message 34.
        if (this.mode == ServeiWalkieTalkie.modeSender)
        {
            // Notifica a l'usuari l'inici de la conexió
            if ((this.thread == null) && (this.state != 2))
            {
                this.state = 2;

                this.thread = new PollThread(this);
                this.thread.start();
            }
        }
        else
        {
            this.state = 0;

            if (this.handler != null)
                this.handler.obtainMessage(34).sendToTarget();
        }
    }

    public final void resume()
    {
        if (this.thread != null)
        {
            // waiting is cleared while holding the thread's monitor, which is the one its wait
            // loop uses, so the wake-up cannot be lost.
            synchronized (this.thread)
            {
                this.thread.waiting = false;

                try
                {
                    this.thread.notify();
                }
                catch (Exception e) {}
            }
        }
    }

    public final void release()
    {
        this.state = 0;

        if (this.thread != null)
        {
            this.thread.cancel();
            this.thread = null;
        }

        // Once source is null, start() returns false from then on, because only the constructor
        // sets it.
        if (this.source != null)
        {
            this.source.stop();
            this.source = null;
        }
    }
}
