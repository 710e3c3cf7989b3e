/*
 * Checks WifiMonitor with no WifiManager and its reading of the DHCP netmask from the shadow
 * WifiManager.
 */
package local.mgarcia.apps.netstate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiMonitorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aMonitorWithoutManagerHasNoAddress() {
        // Built without a manager, it reports no connection and a null active address.
        WifiMonitor monitor = new WifiMonitor(context, null, null);
        assertFalse(monitor.refreshConnection());
        assertNull(monitor.getActiveIp());
    }

    @Test
    public void theDhcpMaskReadsAsTheSameNumberAsTheDefaultMask() {
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the address bytes low byte first, so 0x00ffffff holds ff ff ff 00, which
        // is 255.255.255.0.
        dhcp.netmask = 0x00ffffff;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        assertEquals(StateMonitor.parseIp("255.255.255.0"), new WifiMonitor(context).getNetmask());
    }
}
