/*
 * Stand-in for the hotspot library's access point state, which can't be had: the two states the
 * app reads.
 */
package hotspot.wifi.ap;

public enum HotspotState {
    WIFI_AP_STATE_DISABLED,
    WIFI_AP_STATE_ENABLED
}
