package local.mgarcia.apps.conversa;

import android.bluetooth.BluetoothSocket;

import java.io.OutputStream;
import java.net.Socket;

/**
 * Transmits raw data buffers to the remote peer over a socket
 */
class BufferWriter extends Thread {
    /**
     * Thread that writes one raw buffer at a time; a new buffer is accepted only while the
     * previous one is done.
     */
    final ConnectionManager owner;

    private OutputStream out = null;
    private BluetoothSocket btSocket = null;
    private Socket tcpSocket = null;
    private boolean connected = false;
    private boolean running;
    private boolean ready;
    private int length;
    private byte[] pending;

    public long lastWriteTime;

    public BufferWriter(ConnectionManager conManager, BluetoothSocket socket) {
        owner = conManager;
        btSocket = socket;
        try {
            out = btSocket.getOutputStream();
            connected = true;
        } catch (Exception e) {
            // inform caller something is dead
        }
        if (connected) {
            reset();
        }
    }

    public BufferWriter(ConnectionManager conManager, Socket socket) {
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
        pending = null;
        lastWriteTime = 0;
    }

    @Override
    public void run() {
        setName(BufferWriter.class.getSimpleName());
        if (connected) {
            while (running) {
                // uses a traditional thread synch
                synchronized (this) {
                    // ready true means idle and accepting a buffer; submit clears it to hand over
                    // work.
                    ready = true;
                    while (ready) {
                        try {
                            wait();
                        } catch (Exception ex) {
                            // skip
                        }
                    }
                }
                if (running){
                    // write the submitted buffer once the handshake is done
                    try {
                        // Raw data is dropped until the handshake reaches phase 2; a negative
                        // length is skipped.
                        if( pending != null && length >= 0 && owner.getPhase() == 2 ) {
                            lastWriteTime = System.currentTimeMillis();
                            out.write(pending, 0, length);
                        }
                    } catch (Exception ex) {
                        break; // comm failure
                    }
                    // Zero tells the watchdog no write is in progress, so a stall is measured only
                    // during a write.
                    lastWriteTime = 0;
                }
            }
        }
        closeStreams();
    }

    /** submit the bytes (as a byte array) and notify run() in case it is waiting. */
    public final void submit(byte[] audio, int audioSize) {
        // Buffers submitted while a write is still in progress are dropped, not queued. The array
        // is kept by reference and must not change until written.
        if(ready){
            synchronized (this) {
                pending = audio;
                ready = false;
                length = audioSize;
                notify();
            }
        }
    }

    /** Tells us if the writer is active.
     *  @return true if we have a stream(s) attached
     */
    public final boolean isConnected() {
        return connected;
    }

    /** invoked to stop this writer; streams are closed when run() ends */
    public final void shutdown() {
        synchronized (this) {
            pending = null;
            running = false;
            ready = false;
            notify();
        }
    }

    /** close socket and do all necessary shut down */
    private synchronized void closeStreams() {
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
        // Wakes the thread if it is still waiting after the streams close.
        this.interrupt();
    }
}
