package local.mgarcia.apps.conversa;

import android.bluetooth.BluetoothSocket;

import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Transmits control packets to the remote peer over a socket
 */
class QueueWriter extends Thread {
    /**
     * Thread that frames control packets and writes them in arrival order; enqueue may be called
     * from any thread.
     */
    final ConnectionManager owner;

    private OutputStream out = null;
    private boolean running;
    public long lastWriteTime;
    private BluetoothSocket btSocket = null;
    private Socket tcpSocket = null;
    private byte[] current;
    public Queue queue = new LinkedList();

    private boolean waiting = false;
    private boolean connected = false;

    public QueueWriter(ConnectionManager conManager, BluetoothSocket socket) {
        owner = conManager;
        btSocket = socket;
        try {
            out = btSocket.getOutputStream();
            connected = true;
        } catch (Exception e) {
            // inform caller something is dead
        }
        if (connected) {
            // Without a stream running stays false, so run() exits at once and only closes what
            // exists.
            reset();
        }
    }

    public QueueWriter(ConnectionManager conManager, Socket socket) {
        this.owner = conManager;
        tcpSocket = socket;
        try {
            out = tcpSocket.getOutputStream();
            connected = true;
        } catch (Exception ex) {
            // inform caller something is dead
        }
        if (connected) {
            reset();
        }
    }

    private void reset() {
        running = true;
        current = null;
        lastWriteTime = 0;
    }

    @Override
    public void run() {
        setName(QueueWriter.class.getSimpleName());
        if (connected) {
            while (running) {
                // uses a traditional thread synch
                synchronized (this) {
                    // Sleeps only while the queue is empty; enqueue and shutdown clear the flag
                    // and notify.
                    waiting = queue.size() == 0;
                    while (waiting) {
                        try {
                            wait();
                        } catch (Exception ex) {
                            // skip
                        }
                    }
                }
                // Shutdown wakes the thread with running false; exit before touching the stream.
                if (running == false) break;

                // get and process packets until the input queue is empty
                synchronized (queue) {
                    try {
                        while (queue.size() > 0) {
                            current = (byte[]) queue.poll();
                            if (current != null) {
                                lastWriteTime = System.currentTimeMillis();
                                out.write(current, 0, current.length);
                            }
                        }
                    } catch (Exception ex) {
                        break; // comm failure
                    }
                }
                // done with this group
                lastWriteTime = 0;
            }
            // Still running here means the loop ended on a write failure, so the writer shuts
            // itself down.
            if (running) {
                shutdown(); // in case we are the first to flag it dead
            }
        }
        closeStreams();
    }

    /** enqueued the packet (as a byte array) and notify run() in case it is waiting. */
    public final void enqueue(int command, int prio,String custom) {
        // Framing happens outside the lock so callers hold the monitor only for the add.
        byte[] content = FrameParser.buildPacket(command, prio, custom);
        synchronized (this) { // Must synch as PacketReader could run enqueue on this object.
            synchronized (queue) { // run() and closeStreams() take packets out under this lock
                queue.add(content);
            }
            waiting = false;
            notify();
        }
    }

    /** Tells us if the queue is active.
     *  @return true if we have a stream(s) attached
     */
    public final boolean isConnected() {
        return connected;
    }

    /** invoked to shutdown this writer */
    public final void shutdown() {
        synchronized (this) {
            current = null;
            running = false;
            waiting = false;
            notify();
        }
        // Interrupt also wakes a blocking write; streams are closed right away, not when run()
        // ends.
        this.interrupt(); // In case it is waiting...
        closeStreams();
    }

    /** close socket and do all necessary shut down */
    private synchronized void closeStreams() {
        // Packets still queued, such as the -10001 close notice, go out before the stream closes.
        synchronized (queue) {
            try {
                while (out != null && queue.size() > 0) {
                    byte[] packet = (byte[]) queue.poll();
                    out.write(packet, 0, packet.length);
                }
            } catch (Exception ex) {
                // skip
            }
        }
        // safe to call out or the socket twice
        try {
            if (out != null) {
                out.close();
                out = null;
            }
        }
        catch (Exception ex) {
            // skip
        }

        try {
            if (btSocket != null) {
                btSocket.close();
                btSocket = null;
            }
        }
        catch (Exception ex) {
            // skip
        }

        try {
            if (tcpSocket != null) {
                tcpSocket.close();
                tcpSocket = null;
            }
        }
        catch (Exception ex) {
            // skip
        }
    }
}
