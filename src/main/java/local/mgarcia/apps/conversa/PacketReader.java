/*
 * Runs the receive loop on a connection's control socket. Each read goes into a fixed buffer and
 * is fed to the owner's shared FrameParser, and every complete packet is then dispatched by its
 * command code. The -10004 and -10005 handshake packets store the remote Device and start a
 * Watchdog. Pings and pongs keep that watchdog fed. A -10001 packet or a read failure sets a state
 * and reports through owner.onStatus. The watchdog settings come from the owner and can be changed
 * while the thread runs. shutdown and the end of run both reach closeStreams.
 */
package local.mgarcia.apps.conversa;

import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import local.mgarcia.apps.watchdog.Watchdog;

/**
 * Reads control packets from a remote device.
 *
 * It is highly dependent on ConnectionManager internals and synch.
 */
class PacketReader extends Thread {
    final ConnectionManager owner;

    /**
     * This is volatile because shutdown runs on another thread. The catch block reads it to tell a
     * deliberate close from a failure.
     */
    private volatile boolean running = true;
    private boolean connected = false;

    private BluetoothSocket btSocket = null;
    private Socket tcpSocket = null;
    private InputStream input = null;
    private OutputStream out = null;
    private Watchdog watchdog = null;

    /**
     * Each read takes at most 5 * 1024 = 5120 bytes.
     */
    private byte[] buffer = new byte[5 * 1024];

    public PacketReader(ConnectionManager conManager,  BluetoothSocket socket) {
        this.owner = conManager;
        btSocket = socket;
        try {
            input = this.btSocket.getInputStream();
            out = this.btSocket.getOutputStream();
            // This is set only when both streams were obtained. connect checks it through
            // isConnected before starting the thread.
            connected = true;
        } catch (Exception ex) {
            // not connected
        }
    }

    public PacketReader(ConnectionManager conManager,  Socket socket) {
        this.owner = conManager;
        tcpSocket = socket;
        try {
            input = this.tcpSocket.getInputStream();
            out = this.tcpSocket.getOutputStream();
            connected = true;
        } catch (Exception ex) {
            // not connected
        }
    }

    @Override
    public void run() {
        // The watchdog is created when the thread starts, so it uses the owner's stallTimeout and
        // retries as they are at that moment. It is started only by a handshake packet.
        watchdog = new Watchdog(owner.stallTimeout, owner.retries, new ProtocolCallbacks(this));
        setName(PacketReader.class.getSimpleName());
        if (connected) {
            owner.setState(2);
            while (running) {
                try {
                    int bytesRead = input.read(buffer);
                    owner.packetCodec.feed(buffer, bytesRead);
                    // Every packet completed by this chunk is drained before the next read.
                    while (owner.packetCodec.packets.size() > 0) {
                        Packet pk = (Packet) owner.packetCodec.packets.poll();
                        int command = pk.command;
                        int prio = pk.prio;
                        String text = pk.text;

                        switch (command) {
                            case -10005: {
                                // remote device details; the handshake is complete
                                owner.remoteMessage = new Device(text);
                                if(watchdog != null){
                                    // The watchdog starts before notifyReady, which returns early
                                    // in role 1 when the entity was not accepted.
                                    watchdog.start();
                                }
                                owner.notifyReady();
                                break;
                            }
                            case -10004: {
                                // remote device details; the listener decides
                                owner.remoteMessage = new Device(text);
                                // handleEntity runs first, even without a watchdog. The watchdog
                                // starts only when the entity is accepted.
                                if (owner.handleEntity(owner.connectionId,owner.remoteMessage) && watchdog != null){
                                    watchdog.start();
                                }
                                break;
                            }
                            case -10003: {
                                // pong
                                watchdog.touch();
                                break;
                            }
                            case -10002: {
                                // ping: answer with a pong
                                watchdog.touch();
                                // The ping's text, which is the sender's timestamp from onAlive,
                                // is echoed unchanged in the pong.
                                owner.sendPacket(-10003, 0, text);
                                break;
                            }
                            case -10001: {
                                // remote side closed the connection
                                owner.setState(3);
                                // onStatus reaches this reader's shutdown through closeSockets, so
                                // running turns false and the loop ends without a second report.
                                owner.onStatus(owner.connectionId);
                                break;
                            }
                            case -10000: {
                                break;
                            }
                            default:
                                // Any command not handled above is passed to the listener as an
                                // application event.
                                owner.onEvent(owner.connectionId, command, prio, text);
                                break;
                        }
                    }
                } catch (Exception ex) {
                    // Once shutdown has cleared running, the read fails because the stream was
                    // closed, and that failure is not reported.
                    if(running) {
                        owner.setState(4);
                        owner.onStatus(owner.connectionId);
                    }
                    break;
                }
            }
        }
        // This is reached on every exit, including when the constructor could not get the streams.
        closeStreams();
    }

    /** used to remain alive and detect disconnects */
    public final synchronized void applyRetries(int retries){
        // The value is also stored on the owner, so a watchdog created later in run picks it up.
        owner.retries = retries;
        if(watchdog != null) {
            synchronized (watchdog) {
                watchdog.setMaxMisses(retries);
            }
        }
    }

    public final synchronized void applyStallTimeout(int timeout){
        owner.stallTimeout = timeout;
        if(watchdog != null) {
            synchronized (watchdog) {
                watchdog.setInterval(timeout);
            }
        }
    }

    /** Tells us if the input queue is active.
     *
     *  @return true if we have a socket giving us input
     */
    public final boolean isConnected() {
        return connected;
    }

    /**
     * Invoked to shutdown this reader
     */
    public final void shutdown() {
        // running is cleared before closing, so the read failure that follows counts as
        // deliberate.
        running = false;
        closeStreams();
        this.interrupt();    // In case it is waiting...
    }

    /**
     * close socket and do all necessary shut down
     */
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
        // Safe to call socket or stream twice
        try {
            if (out != null) {
                out.close();
                out = null;
            }
        } catch (Exception ex) {
            // skip
        }

        try {
            // Only one of btSocket and tcpSocket is set, depending on which constructor was used.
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
        // Watchdog must be stopped and discarded
        try {
            if (watchdog != null) {
                watchdog.stop();
                watchdog = null;
            }
        } catch (Exception ex) {
            // skip
        }
    }
}
