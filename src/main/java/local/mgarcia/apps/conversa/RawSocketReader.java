package local.mgarcia.apps.conversa;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.net.Socket;

/**
 * Raw stream reader: reads from the remote device.
 *
 * It is highly dependent on ConnectionManager internals and synch.
 */
class RawSocketReader extends Thread {
    /**
     * Thread that reads raw data and passes each chunk straight to the listener.
     */
    final ConnectionManager owner;

    private boolean running;
    private boolean connected = false;

    private BluetoothSocket btSocket = null;
    private Socket tcpSocket = null;
    private InputStream input = null;
    private byte[] buffer;

    public RawSocketReader(ConnectionManager conManager, BluetoothSocket socket) {
        this.owner = conManager;
        this.btSocket = socket;
        try {
            this.input = this.btSocket.getInputStream();
            connected = true;
        } catch (Exception ex) {
            // Not connected, fine, just skip this set up
        }
        if (connected) {
            initBuffer();
        }
    }

    public RawSocketReader(ConnectionManager conManager, Socket socket) {
        this.owner = conManager;
        this.tcpSocket = socket;
        try {
            this.input = this.tcpSocket.getInputStream();
            connected = true;
        } catch (Exception ex) {
            // Not connected, fine, just skip this set up
        }
        if (connected) {
            initBuffer();
        }
    }

    private void initBuffer(){
        try {
            running = true;
            // Sized from the owner's bufferSize at construction, 64 KiB by default.
            buffer = new byte[owner.bufferSize];
        } catch (Exception ex) {
            // skip
        }
    }

    @Override
    public void run() {
        setName(RawSocketReader.class.getSimpleName());
        if (connected) {
            while (running) {
                try {
                    int len = input.read(buffer);
                    if (len < 0) break; // end of stream
                    // The buffer is reused on the next read, so listeners must copy what they
                    // keep.
                    owner.onAudio(owner.connectionId, buffer, len);
                    // More than 100 ms since the previous read is reported as a stall; the
                    // timestamp is taken after the check.
                    if(owner.lastReadTime != 0 && ((System.currentTimeMillis() - owner.lastReadTime) > 100) ){
                        owner.lastReadTime = 0;
                        owner.onError(owner.connectionId);
                    }
                    owner.lastReadTime = System.currentTimeMillis();
                } catch (Exception e) {
                    break; // comm failure
                }
            }
        }
        closeStreams();
    }

    /** Tells us if the stream is active.
     *  @return true if we have a stream attached
     */
    public final boolean isConnected() {
        return connected;
    }

    /** invoked to shutdown this reader */
    public final void shutdown() {
        // Flag first, then close, so the blocked read fails and the loop ends.
        running = false;
        closeStreams();
        this.interrupt(); // In case it is waiting...
    }

    /** close socket and do all necessary shut down */
    private synchronized void closeStreams() {
        // Safe to call socket or stream twice
        try {
            if (input != null) {
                input.close();
                input = null;
            }
        } catch (Exception ex) {
            // skip
        }
        try {
            if (btSocket != null) {
                btSocket.close();
                btSocket = null;
            }
        } catch (Exception ex) {
            // skip
        }

        try {
            if (tcpSocket != null) {
                tcpSocket.close();
                tcpSocket = null;
            }
        } catch (Exception ex) {
            // skip
        }
    }
}
