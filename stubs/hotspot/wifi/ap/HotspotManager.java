/*
 * Stand-in for the hotspot library's manager, which can't be had: a plain reader of the access
 * point state over WifiManager, with only the members the app calls.
 */
package hotspot.wifi.ap;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

public class HotspotManager {
    /** Address of the device on its own hotspot, as Android assigns it. */
    private static final String hotspotIp = "192.168.43.1";

    private final WifiManager wifiManager;

    public HotspotManager(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public boolean isHotspotEnabled() {
        return getState() == HotspotState.WIFI_AP_STATE_ENABLED;
    }

    /** The access point state, or null while it is changing or has failed. */
    public HotspotState getState() {
        try {
            switch (wifiManager.getWifiApState()) {
                case WifiManager.WIFI_AP_STATE_ENABLED:
                    return HotspotState.WIFI_AP_STATE_ENABLED;
                case WifiManager.WIFI_AP_STATE_DISABLED:
                    return HotspotState.WIFI_AP_STATE_DISABLED;
                default:
                    return null;
            }
        } catch (Exception e) {
            return HotspotState.WIFI_AP_STATE_DISABLED;
        }
    }

    /** The access point configuration, or null where the app may not read it. */
    public WifiConfiguration getConfiguration() {
        try {
            return wifiManager.getWifiApConfiguration();
        } catch (Exception e) {
            return null;
        }
    }

    public String getHotspotIp() {
        return hotspotIp;
    }
}
