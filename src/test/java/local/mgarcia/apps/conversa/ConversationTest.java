/*
 * Robolectric tests that run two Conversation ends, or one end and bare sockets, over the loopback
 * address. The baby unit is started listening. The parents' unit or a bare peer then connects to
 * control port 9082 and data port 9081 and sends a handshake packet, after which the ends report
 * state 3. Recorder listeners collect the reported states, events, activity and stalls. waitFor
 * idles the main looper while polling, so that callbacks posted there also run. Shadow audio feeds
 * a fixed wave into recording and collects every played buffer into played, and tearDown closes
 * every end and resets the static shadow audio hooks.
 */
package local.mgarcia.apps.conversa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Two ends over 127.0.0.1: the baby unit listens on the fixed ports 9081/9082. */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    /** Records what a conversation reports. */
    static final class Recorder implements ConversationListener {
        /**
         * Copy-on-write lists let the test thread read and iterate them while callbacks from other
         * threads add entries.
         */
        final List<Integer> states = new CopyOnWriteArrayList<>();
        final List<String> events = new CopyOnWriteArrayList<>();
        final List<Boolean> activity = new CopyOnWriteArrayList<>();
        /** Stalls in the incoming audio, which the link reports through onStart. */
        volatile int stalls;

        @Override public void onMessage(int state, String address) { states.add(state); }
        /**
         * Each event is kept as "type/prio/message", so that a test compares one string; for
         * example, sendMessage(3, 55, "") arrives as "3/55/".
         */
        @Override public void onEvent(int type, int prio, String message, int connId) { events.add(type + "/" + prio + "/" + message); }
        @Override public void onActiveChanged(boolean active) { activity.add(active); }
        @Override public void onSignal(int id, int count) {}
        @Override public void onProgress(int id, int count) {}
        @Override public void onAudio(byte[] buffer, int length, int connId) {}
        @Override public void onStall() { stalls++; }
        @Override public void onClose() {}
        @Override public void onStop() {}
        @Override public void onRecordingStarted() {}
        @Override public void onRecordingFailed() {}
    }

    /** One 4-byte frame of a loud square wave: samples +16000 and -16000, little-endian. */
    private static final byte[] wave = {(byte) 0x80, 0x3e, (byte) 0x80, (byte) 0xc1};

    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder babyHeard = new Recorder();
    private final Recorder parentsHeard = new Recorder();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Appends every buffer written to a shadow AudioTrack to played. It holds the same lock under
     * which the test later copies the bytes out.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };
    private Conversation baby;
    private Conversation parents;
    private Socket peerControl;
    private Socket peerData;

    /**
     * The shadow audio source and the data listener are static, so they are cleared here to keep
     * one test's audio out of the next.
     */
    @After
    public void tearDown() throws Exception {
        if (parents != null) parents.close();
        if (baby != null) baby.close();
        if (peerControl != null) peerControl.close();
        if (peerData != null) peerData.close();
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    /**
     * Polls up to 250 rounds of 20 ms, about 5 seconds, and idles the main looper in each round
     * and once more at the end. It returns without failing on timeout, so each caller asserts
     * afterwards.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Conversation listeningBaby() {
        baby = new Conversation(context, new Device(), babyHeard, 0, true, Channel.CANAL_WIFI);
        baby.start();
        return baby;
    }

    /** Connects the parents' unit, again while the baby's ports are not open yet. */
    private void linkParents() throws InterruptedException {
        parents = new Conversation(context, new Device(), parentsHeard, 1, true, Channel.CANAL_WIFI);
        // Retries connectToHost up to 50 times, 100 ms apart, because the baby's ports may not be
        // open yet. Each attempt waits until the parents reach state 3 or fall back to 0.
        for (int attempt = 0; attempt < 50 && parents.getState() != 3; attempt++) {
            Thread.sleep(100);
            parents.connectToHost("127.0.0.1");
            waitFor(() -> parents.getState() == 3 || parents.getState() == 0);
        }
        // The two ends reach state 3 separately, so the baby's side is awaited as well.
        waitFor(() -> baby.getState() == 3);
    }

    /** A bare peer that connects like the parents' unit and sends its handshake, then does nothing. */
    private void connectSilentPeer() throws Exception {
        // Only the control connection is retried. The data port is then expected to be open as
        // well.
        for (int attempt = 0; attempt < 50 && peerControl == null; attempt++) {
            try {
                peerControl = new Socket("127.0.0.1", 9082);
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        peerData = new Socket("127.0.0.1", 9081);
        OutputStream out = peerControl.getOutputStream();
        // The handshake packet with code -10004 carries a Device as JSON. Sending it alone is
        // enough for the baby to reach state 3 with no real parents' unit.
        out.write(FrameParser.buildPacket(-10004, 0, new Device().toJson().toString()));
        out.flush();
        waitFor(() -> baby.getState() == 3);
        assertEquals(3, baby.getState());
    }

    @Test
    public void linksSendsMessagesAndAudio() throws Exception {
        listeningBaby();
        linkParents();
        assertEquals(3, parents.getState());
        assertEquals(3, baby.getState());
        assertTrue(parentsHeard.states.contains(3));
        assertTrue(babyHeard.states.contains(3));

        parents.sendMessage(3, 55, "");
        waitFor(() -> !babyHeard.events.isEmpty());
        assertEquals("3/55/", babyHeard.events.get(0));

        // The shadow microphone fills each read with the repeating 4-byte wave and sleeps 20 ms
        // per read, which paces the capture.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) {
                    audioData[offsetInBytes + i] = wave[i % 4];
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
                return sizeInBytes;
            }
        });
        ShadowAudioTrack.addAudioDataListener(speaker);
        baby.startSending();
        // 3200 bytes is 800 frames of the wave. The wait also requires the parents to have
        // reported activity.
        waitFor(() -> played.size() >= 3200 && parentsHeard.activity.contains(true));
        baby.stopSending();

        byte[] heard;
        synchronized (played) {
            heard = played.toByteArray();
        }
        assertTrue(heard.length >= 3200);
        // Rebuilds the wave repeated from offset 0, so that any byte lost, added or moved between
        // recording and playback fails the comparison.
        byte[] expected = new byte[heard.length];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = wave[i % 4];
        }
        assertArrayEquals(expected, heard);
        assertTrue(babyHeard.activity.contains(true));
        assertTrue(parentsHeard.activity.contains(true));

        // audio that comes again after a pause of more than 100 ms is reported as a stall
        Thread.sleep(300);
        baby.startSending();
        waitFor(() -> parentsHeard.stalls > 0);
        baby.stopSending();
        assertTrue(parentsHeard.stalls > 0);
    }

    @Test
    public void peerLeavingWhileAudioIsSentKeepsTheSending() throws Exception {
        listeningBaby();
        connectSilentPeer();
        InetAddress second = InetAddress.getByName("127.0.0.2");
        Socket otherControl = new Socket("127.0.0.1", 9082, second, 0);
        Socket otherData = new Socket("127.0.0.1", 9081, second, 0);
        otherControl.getOutputStream().write(FrameParser.buildPacket(-10004, 0, new Device().toJson().toString()));
        // Waits until both peers are listed and each ConnectionManager is in phase 2. The values
        // are copied into a list first, because the map can change during the check.
        waitFor(() -> {
            List<Object> peers = new ArrayList<>(baby.connections.values());
            return peers.size() == 2 && peers.stream().allMatch(cm -> ((ConnectionManager) cm).getPhase() == 2);
        });
        assertEquals(2, baby.getConnectionCount());

        // the audio for the first peer is held up while the other peer leaves
        ConnectionManager first = (ConnectionManager) baby.connections.values().iterator().next();
        boolean firstIsLocal = first.getRemoteAddress().equals("127.0.0.1");
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread sender = new Thread(() -> {
            try {
                baby.sendData(wave, wave.length);
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        // While this thread holds first.writer's monitor, the sender is expected to become BLOCKED
        // inside sendData. The other peer's sockets are then closed, and the loop waits up to 1
        // second for the baby to drop it, so that the removal happens while a send is in progress.
        synchronized (first.writer) {
            sender.start();
            while (sender.isAlive() && sender.getState() != Thread.State.BLOCKED) {
                Thread.sleep(5);
            }
            (firstIsLocal ? otherControl : peerControl).close();
            (firstIsLocal ? otherData : peerData).close();
            for (int i = 0; i < 50 && baby.connections.size() == 2; i++) {
                Thread.sleep(20);
            }
        }
        // Once the lock is released, the send must finish without throwing, and exactly one
        // connection must remain.
        sender.join(5000);
        assertNull(failure.get());
        waitFor(() -> baby.getConnectionCount() == 1);
        assertEquals(1, baby.getConnectionCount());
        otherControl.close();
        otherData.close();
    }

    @Test
    public void closingTheBabyClosesAHalfAcceptedPeer() throws Exception {
        listeningBaby();
        for (int attempt = 0; attempt < 50 && peerControl == null; attempt++) {
            try {
                peerControl = new Socket("127.0.0.1", 9082);
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        // the baby has taken this socket and waits for the other one of the pair
        Thread.sleep(500);
        // Only the control socket was connected, so the baby is closed while it holds a peer
        // without its data socket.
        baby.close();
        peerControl.setSoTimeout(3000);
        // read stays -1 either at end of stream or when a reset throws SocketException. A 3-second
        // timeout throws SocketTimeoutException instead, which is not caught and fails the test.
        int read = -1;
        try {
            read = peerControl.getInputStream().read();
        } catch (SocketException reset) {
            // closed before it was taken: closed all the same
        }
        assertEquals(-1, read);
    }

    @Test
    public void politeCloseStopsTheOtherEnd() throws Exception {
        listeningBaby();
        linkParents();
        baby.close();
        waitFor(() -> parents.getState() == 0);
        assertEquals(0, parents.getState());
        // After a polite close, the closing baby ends with status 2 and the parents with status 3.
        // An abrupt loss in the tests below gives status 4.
        assertEquals(3, parents.getStatus());
        assertEquals(2, baby.getStatus());
    }

    @Test
    public void closedPeerEndsTheLink() throws Exception {
        listeningBaby();
        connectSilentPeer();
        // The peer drops both sockets without any close message.
        peerControl.close();
        peerData.close();
        waitFor(() -> baby.getState() == 0);
        assertEquals(0, baby.getState());
        assertEquals(4, baby.getStatus());
    }

    @Test
    public void keepAliveDropsSilentPeer() throws Exception {
        listeningBaby();
        // A 200 ms read timeout with 2 retries makes the keep-alive give up on the silent peer
        // within the waitFor limit, ending with the same status 4 as an abrupt close.
        baby.setReadTimeout(200);
        baby.setRetryCount(2);
        connectSilentPeer();
        waitFor(() -> baby.getState() == 0);
        assertEquals(0, baby.getState());
        assertEquals(4, baby.getStatus());
    }
}
