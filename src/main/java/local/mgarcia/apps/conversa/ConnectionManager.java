package local.mgarcia.apps.conversa;

import android.bluetooth.BluetoothSocket;

import java.net.Socket;
import java.util.Timer;

import local.mgarcia.apps.util.RandomUtils;

/** Manages a connection to a remote device over TCP or Bluetooth.
 *
 * <p>A connection uses two sockets: one carries control packets (read by a
 * {@link PacketReader}, written by a {@link QueueWriter}), the other carries
 * raw data (read by a {@link RawSocketReader}, written by a {@link BufferWriter}).
 */
public class ConnectionManager implements ServiceListener {
    /**
     * Log tag derived from the class name.
     */
    protected static final String tag = ConnectionManager.class.getSimpleName();

    // Packet framer and reader threads.
    private PacketReader packetReader;
    private QueueWriter queueWriter;

    // IO threads.
    private RawSocketReader reader;
    BufferWriter writer;

    private final ServiceListener listener;

    // Minimum size of the raw read buffer.
    int bufferSize = 0x10000;

    /** Triggers ready state. */
    private Timer timer = null;

    /** Catches and encodes inputs. */
    FrameParser packetCodec = new FrameParser();

    /**
     * Set by PacketReader when a -10004 or -10005 packet arrives; stays null until then.
     */
    Device remoteMessage;            // Endpoint's ready message (if received)

    /** State of the connection. */
    int phase;                       // Handshake phase
    int connectionId;                // Sync id
    private int role;                // Endpoint role
    private int state;               // Endpoint state
    double lastReadTime = 0;         // Used to detect read timeouts.
    private String remoteAddress = null;
    Channel channel; // Canal de conexão [TCP|Bluetooth]

    // Estado de micro-bloqueio durante a conexão e o fechamento
    private volatile Boolean connecting = false;
    private Boolean closing = false;
    private Device localMessage;     // Tells remote endpoint who we are.
    private boolean entityAccepted = false; // Listener accepted the remote entity

    // Tempo que os watchdogs ficam de vigia
    int stallTimeout = 7500;
    // Watchdog
    int retries = 2;

    /** Constructs a ConnectionManager with a random identifier,
     *  the specified role and device handshake message.
     *  @param type endpoint role
     */
    public ConnectionManager(Device message, int type, ServiceListener listener, Channel chan) {
        this.listener = listener;
        channel = chan;
        bufferSize = 0x10000;

        // Set sane defaults.
        phase = 1;
        // Random id that identifies this connection in every listener callback.
        connectionId = RandomUtils.randomUpTo(Integer.MAX_VALUE);
        role = type;
        localMessage = message;
    }

    /**
     * Abre a conexão TCP e inicia as quatro threads de leitura e escrita.
     * @param dataSocket socket for the raw data stream
     * @param controlSocket socket for the control packets
     * */
    public final void connect(Socket dataSocket, Socket controlSocket) {
        synchronized (connecting) {
            connecting = true;
        }

        // Any timer left from an earlier connect is cancelled before a new one is armed, so only
        // one timeout can be pending.
        cancelTimeout();
        timer = new Timer();
        final ConnectTimeoutTask timeoutTask = new ConnectTimeoutTask(this);
        // If the handshake has not reached phase 2 in 5 s, ConnectTimeoutTask reports a warning
        // and closes.
        timer.schedule(timeoutTask, 5000); // set ready timeout

        this.packetReader = new PacketReader(this, controlSocket);
        this.queueWriter = new QueueWriter(this, controlSocket);
        this.reader = new RawSocketReader(this, dataSocket);
        this.reader.setPriority(6);
        this.writer = new BufferWriter(this, dataSocket);
        this.writer.setPriority(6);

        // All four streams must have opened; otherwise no thread is started and the connection
        // fails through onWarning.
        if (!(this.packetReader.isConnected() && this.queueWriter.isConnected() && this.reader.isConnected() && this.writer.isConnected())) {
            synchronized (connecting) {
                connecting = false;
            }
            onWarning(connectionId);
        } else {
            // Start threads in the correct order:
            this.packetReader.start(); // packet reader
            this.queueWriter.start();  // packet writer
            this.reader.start();       // decoded reader
            this.writer.start();       // decoded writer

            synchronized (connecting) {
                connecting = false;
            }
            this.remoteAddress = dataSocket.getInetAddress().getHostAddress();

            // Role 2 sends its device details first (-10004); role 1 answers with -10005 from
            // notifyReady once the remote side is accepted.
            if (role == 2) {
                sendPacket(-10004, 0, localMessage.toJson().toString());
            }
            // Aguardamos a confirmação de que o servidor está alive
        }
    }

    /**
     * Abre a conexão Bluetooth e inicia as quatro threads de leitura e escrita.
     * @param dataSocket socket for the raw data stream
     * @param controlSocket socket for the control packets
     * */
    public final void connect(BluetoothSocket dataSocket, BluetoothSocket controlSocket) {
        synchronized (connecting) {
            connecting = true;
        }

        cancelTimeout();
        timer = new Timer();
        final ConnectTimeoutTask timeoutTask = new ConnectTimeoutTask(this);
        // Bluetooth gets a longer 10 s handshake window than TCP.
        timer.schedule(timeoutTask, 10000); // set ready timeout

        this.packetReader = new PacketReader(this, controlSocket);
        this.queueWriter = new QueueWriter(this, controlSocket);
        this.reader = new RawSocketReader(this, dataSocket);
        this.reader.setPriority(6);
        this.writer = new BufferWriter(this, dataSocket);
        this.writer.setPriority(6);

        if (!(this.packetReader.isConnected() && this.queueWriter.isConnected() && this.reader.isConnected() && this.writer.isConnected())) {
            synchronized (connecting) {
                connecting = false;
            }
            onWarning(connectionId);
        } else {
            // Start threads in the correct order:
            this.packetReader.start(); // packet reader
            this.queueWriter.start();  // packet writer
            this.reader.start();       // decoded reader
            this.writer.start();       // decoded writer

            synchronized (connecting) {
                connecting = false;
            }
            // A Bluetooth socket has no IP address, so the remote address is empty.
            this.remoteAddress = "";

            if (role == 2) {
                sendPacket(-10004, 0, localMessage.toJson().toString());
            }
            // Aguardamos a confirmação de que o servidor está alive
        }
    }

    /**
     * Completes the handshake: moves to phase 2 and reports the remote entity, which also cancels
     * the connect timeout.
     */
    public final void notifyReady() {
        // A passive endpoint stays in phase 1 until the listener has accepted the remote entity in
        // handleEntity.
        if(role == 1 && !entityAccepted) {
            // The remote entity has not been accepted by the listener
            return;
        }
        if(role == 1) {
            // Enviando propriedades pro servidor que se conectou ao cliente passivo
            sendPacket(-10005, 0, localMessage.toJson().toString());
        }
        this.phase = 2;
        onEntity(this.connectionId, remoteMessage);
    }

    // Fecha sockets e ativa controle de estado
    private synchronized void closeSockets() {
        this.cancelTimeout();

        synchronized (closing) {
            closing = true;
        }
        // Espera que estado de micro-bloqueio seja liberado
        while (this.connecting) {};

        // Each worker is nulled after shutdown, so isConnected turns false and a second close does
        // nothing.
        try {
            if (this.reader != null) {
                this.reader.shutdown();
                this.reader = null;
            }
            if (this.writer != null) {
                this.writer.shutdown();
                this.writer = null;
            }
            // The queue writer goes before the packet reader, which closes the socket they share,
            // so packets still queued (the -10001 close notice) are sent.
            if (this.queueWriter != null) {
                this.queueWriter.shutdown();
                this.queueWriter = null;
            }
            if (this.packetReader != null) {
                this.packetReader.shutdown();
                this.packetReader = null;
            }
        } catch (Exception ex) {
            // Ignore it, makes release work fine in some conditions.
        }

        synchronized (closing) {
            closing = false;
        }
    }

    private void cancelTimeout() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
    }

    /** Returns the current handshake phase. */
    public final int getPhase() {
        return phase;
    }

    /** Retorna a mensagem enviada no processo de handshake. */
    public final Device getRemoteMessage() {
        return remoteMessage;
    }

    /** Closes a connection and stops the threads. */
    public final synchronized void disconnect() {
        // Sends the -10001 close notice only while connected, so the remote side learns of the
        // close before the sockets go.
        if (this.isConnected()) {
            try {
                // Tell the remote side we are closing.
                if (queueWriter != null) {
                    sendPacket(-10001, 0, "");
                }
            } catch (Exception ex) {
                // skip
            }
            this.closeSockets(); // Close this particular connection.
        }
    }

    /** Sends a packet downstream. */
    public final void sendPacket(int command, int prio, String data) {
        // A null payload is sent as an empty string.
        if (data == null) {
            data = "";
        }
        if (queueWriter != null) {
            queueWriter.enqueue(command, prio, data);
        }
    }

    /** Writes raw bytes downstream (to endpoint). */
    protected final void writeRaw(byte[] bytes, int length) {
        if (this.writer!= null){
            writer.submit(bytes, length);
        }
    }

    /** Sets connection state. */
    final synchronized void setState(int value) {
        // State 6 is final: once set, later updates are ignored.
        if (state != 6) // Sem efeito se já foi fechado
            state = value;
    }

    /** Returns the connectionID that connection handlers key on. */
    public final int getConnectionId() {
        return connectionId;
    }

    /** Returns the current connection state. */
    public final int getState() {
        return state;
    }

    /** Returns the IP address of the remote host. */
    public final String getRemoteAddress() {
        return remoteAddress;
    }

    /** Sets timeout */
    public final void setStallTimeout(int i) {
        this.stallTimeout = i;
        // Also pushed to a running watchdog; values set before connect are read when PacketReader
        // starts.
        if(packetReader != null) packetReader.applyStallTimeout(i);
    }

    /** Sets the watchdog retry count */
    public final void setRetries(int i) {
        this.retries = i;
        if(packetReader != null) packetReader.applyRetries(i);
    }

    /** Sets buffer size */
    public final void setBufferSize(int i) {
        // Only sizes above 64 KiB are accepted; smaller values keep the current size. Takes effect
        // on the next RawSocketReader created.
        if (i > 0x10000) {   // Application defined min
            bufferSize = i;
        }
    }

    /** Checks is the connection is up.
     *  @return true if the reader, writer and packet reader are defined.
     */
    public final boolean isConnected() {
        // The queue writer is not checked, so this can be true after it alone has failed.
        return (this.reader != null) && (this.writer != null) && (this.packetReader != null);
    }

    // audio
    @Override
    public final void onAudio(int id, byte[] buffer, int length) {
        if(listener != null){
            listener.onAudio(id, buffer, length);
        }
    }

    // event
    @Override
    public final void onEvent(int id, int command, int prio, String message) {
        if(listener != null){
            listener.onEvent(id,command,prio,message);
        }
    }

    // connection status changed
    @Override
    public final void onStatus(int id) {
        // Every status change tears the connection down before the listener hears of it.
        this.closeSockets();

        if(listener != null){
            listener.onStatus(id);
        }
    }

    // error on the channel
    @Override
    public final void onError(int id) {
        if(listener != null){
            listener.onError(id);
        }
    }

    // when the remote device entity successfully handshake and share it
    @Override
    public final void onEntity(int id, Device message) {
        // The handshake has finished, so the connect timeout is no longer needed.
        cancelTimeout();

        if(listener != null){
            listener.onEntity(id,message);
        }
    }

    // asks the listener whether the remote device entity is accepted
    @Override
    public final boolean handleEntity(int id, Device message) {
        // With no listener every remote entity is accepted.
        boolean accepted = true;
        // Accepted while the listener decides, so notifyReady, called from the listener, answers.
        entityAccepted = true;
        if(listener != null){
            accepted = listener.handleEntity(id,message);
        }
        entityAccepted = accepted;
        return accepted;
    }

    // the connection could not be set up or was not ready in time
    @Override
    public final void onWarning(int id) {
        // A failed connection leaves role 2 in state 5 and role 1 in state 1.
        if(role == 2) {
            setState(5);
        } else {
            setState(1);
        }

        closeSockets();
        if(listener != null){
            listener.onWarning(id);
        }
    }
}
