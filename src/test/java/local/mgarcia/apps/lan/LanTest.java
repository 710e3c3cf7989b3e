/*
 * Robolectric tests of LAN discovery on loopback port 9083. BeaconSession answers probes,
 * DiscoveryClient scans and reports what it hears, and SubnetHostList builds the list of candidate
 * hosts. Tests give the shadow Wi-Fi manager an empty DhcpInfo before starting either side. Plain
 * sockets play the other party: probe acts as a scanning client against the beacon, and answer
 * acts as a beacon replying to the client's listener. tearDown stops whichever of the two a test
 * started.
 */
package local.mgarcia.apps.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The beacon listens on the fixed port 9083 of 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LanTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BeaconSession beacon;
    private DiscoveryClient client;

    @After
    public void tearDown() {
        if (beacon != null) beacon.stop();
        if (client != null) client.stopScan();
    }

    /** Connects to the scan's listener on 127.0.0.1:9083 and sends it the given text. */
    private static Socket answer(String text) throws Exception {
        // Retries the connection for up to about 5 seconds until the listener is open, writes the
        // text, and returns the socket still open for the caller to close.
        for (int attempt = 0; attempt < 50; attempt++) {
            try {
                Socket socket = new Socket("127.0.0.1", 9083);
                socket.getOutputStream().write(text.getBytes());
                return socket;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IOException("no listener");
    }

    /** Runs the main looper until the scan has made the given number of reports. */
    private static void waitForReports(List<String> reports, int count) throws Exception {
        // Polls up to 500 rounds of 20 ms, about 10 seconds, and idles the main looper so that
        // callbacks posted there can add reports.
        for (int i = 0; i < 500 && reports.size() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Sends a probe as a scanning client does and waits until the beacon has dealt with it. */
    private static void probe(String key) throws Exception {
        Socket socket = null;
        for (int attempt = 0; attempt < 50 && socket == null; attempt++) {
            try {
                socket = new Socket("127.0.0.1", 9083);
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        // Reads to end of stream, so probe returns only after the beacon has closed the
        // connection. The 5-second timeout turns a hang into an exception.
        try {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(key.getBytes());
            InputStream input = socket.getInputStream();
            while (input.read() >= 0) {
            }
        } finally {
            socket.close();
        }
    }

    @Test
    public void beaconAnswersOnlyTheRightKey() throws Exception {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        beacon = new BeaconSession(context, "BMWALKIETALKIE", "1234");
        beacon.start();
        // The keys are taken from clients built with the same name and the passwords 1234 and
        // 9999. Only the key matching the beacon's 1234 may raise sentCount.
        String requestKey = new DiscoveryClient(context, 9083, "BMWALKIETALKIE", "1234", null).requestKey;
        String otherKey = new DiscoveryClient(context, 9083, "BMWALKIETALKIE", "9999", null).requestKey;

        probe(otherKey);
        assertEquals(0, beacon.sentCount);
        probe(requestKey);
        assertEquals(1, beacon.sentCount);

        // The lock is taken before stop, so that the test can check that stop released it.
        WifiManager.WifiLock lock = beacon.wifiLock;
        beacon.stop();
        assertFalse("Wi-Fi lock released", lock.isHeld());
    }

    @Test
    public void aSecondScanReportsWhenNothingAnswers() throws Exception {
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        final List<String> reports = new ArrayList<String>();
        client = new DiscoveryClient(context, 9083, "BMWALKIETALKIE", "1234", new ScanCallback() {
            public void onProgress(int progress, int total) {}
            public void onHostFound(String host) { reports.add(host); }
            public void onFound() {}
            public void onNotFound() { reports.add("not found"); }
        });
        client.startScan(10, 1);
        answer(client.responseKey).close();
        waitForReports(reports, 1);
        assertEquals("127.0.0.1", reports.get(0));

        // A second scan on the same client with nothing answering must end in onNotFound.
        client.startScan(10, 1);
        waitForReports(reports, 2);
        assertEquals(2, reports.size());
        assertEquals("not found", reports.get(1));
    }

    @Test
    public void theScanClosesEachPeerItHasRead() throws Exception {
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        client = new DiscoveryClient(context, 9083, "BMWALKIETALKIE", "1234", null);
        client.startScan(10, 1);
        // Both peers send text that is not the expected key. The first must then read end of
        // stream, because the scan closed it after reading.
        Socket first = answer("other");
        Socket second = answer("other");
        try {
            first.setSoTimeout(5000);
            assertEquals("closed by the scan", -1, first.getInputStream().read());
        } finally {
            first.close();
            second.close();
        }
    }

    @Test
    public void subnetHostList() {
        // A /24 mask gives 254 hosts from .1 to .254, without the network and broadcast addresses.
        // A /16 mask would give 65534 hosts, so the list is capped at the limit of 5000.
        List hosts = new SubnetHostList("192.168.1.37", "255.255.255.0").listHosts(5000);
        assertEquals(254, hosts.size());
        assertEquals("192.168.1.1", hosts.get(0));
        assertEquals("192.168.1.254", hosts.get(253));
        assertEquals(5000, new SubnetHostList("10.1.2.3", "255.255.0.0").listHosts(5000).size());
    }
}
