package local.mgarcia.apps.netstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import hotspot.wifi.ap.HotspotState;

/**
 * Receptor d'esdeveniments sobre la connexió.
 * 
 */
final class WifiStateReceiver extends BroadcastReceiver {
  /**
   * These fields hold the previous connection values, taken just before refreshConnection()
   * overwrites the monitor's fields.
   */
  long lastIpValue;
  String lastIp;
  String lastSsid;
  ConnectivityManager connectivity;
  NetworkInfo networkInfo;
  NetworkInfo.DetailedState detailedState;
  final WifiMonitor monitor;

  /**
   * Constructor bàsic.
   * 
   * @param monitor
   *          Monitor asociat.
   */
  WifiStateReceiver(WifiMonitor monitor) {
    this.monitor = monitor;
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    // en canvi d'estat del punt d'accés...
    if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
      try {
        HotspotState state = this.monitor.hotspot.getState();
        if (state == HotspotState.WIFI_AP_STATE_ENABLED) {
          this.monitor.onStateChanged(6);
        } else if (state == HotspotState.WIFI_AP_STATE_DISABLED) {
          this.monitor.onStateChanged(5);
        }
      } catch (Exception e) {
        ; // s'ignora l'error
      }
    }

    // en canvi d'estat de l'adaptador WIFI...
    if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
      try {
        // WIFI_STATE_UNKNOWN is the default, and it matches no case, so nothing is reported for
        // it.
        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
            WifiManager.WIFI_STATE_UNKNOWN);
        switch (state) {
        case WifiManager.WIFI_STATE_DISABLED:
          this.monitor.onStateChanged(0);
          break;
        case WifiManager.WIFI_STATE_ENABLED:
          this.monitor.onStateChanged(1);
          break;
        }
      } catch (Exception e) {
        ; // s'ignora l'error
      }
    }

    // en canvi d'estat de la connexió...
    if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
      try {
        this.connectivity = (ConnectivityManager) this.monitor.context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // AUTHENTICATING is skipped completely, so it never becomes the previous state used in the
        // change check.
        this.networkInfo = this.connectivity
            .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // evitar l'estat de verificació
        // estats a ignorar:
        // * NetworkInfo.DetailedState.AUTHENTICATING
        if (!networkInfo.getDetailedState().equals(
            NetworkInfo.DetailedState.AUTHENTICATING)) {
          // assignar l'estat anterior
          this.monitor.lastDetailedState = this.detailedState;

          // assignar l'estat actual
          this.detailedState = this.networkInfo.getDetailedState();

          // en estat de connectat...
          if (this.detailedState
              .equals(NetworkInfo.DetailedState.CONNECTED)) {
            // determinem si el canvi d'adaptador és vàlid (canvi d'estat i d'IP o SSID)
            // guardem els valors de l'antiga connexió
            this.lastIpValue = this.monitor.ipValue;
            // Saved before the refresh, so the comparison below is old value against new.
            this.lastIp = this.monitor.ipAddress;
            this.lastSsid = this.monitor.ssid;
            // ara refresquem l'estat per tenir la nova configuració
            this.monitor.refreshConnection();
            // canvi d'estat WIFI per capa de connexió
            this.monitor.onStateChanged(2);
            // una altra comprovació de connexió
            // comprovar que la connexió anterior és diferent de la nova
            if ((NetworkInfo.DetailedState.DISCONNECTED
                .equals(this.monitor.lastDetailedState)
                || NetworkInfo.DetailedState.SCANNING
                    .equals(this.monitor.lastDetailedState)
                || NetworkInfo.DetailedState.OBTAINING_IPADDR
                    .equals(this.monitor.lastDetailedState))
                && (this.lastIpValue != this.monitor.ipValue
                    || !TextUtils.equals(this.lastIp, this.monitor.ipAddress)
                    || !TextUtils.equals(this.lastSsid, this.monitor.ssid))
                ) {
              if (WifiMonitor.debug) {
                Log.i(WifiMonitor.tag, "WIFI_CANVI_PARAMETRES_CONNEXIO");
              }
              this.monitor.onStateChanged(4);
            }
          } else if (this.detailedState
              .equals(NetworkInfo.DetailedState.SCANNING)
              || this.detailedState
                  .equals(NetworkInfo.DetailedState.DISCONNECTED)) {
            this.monitor.onStateChanged(3);
          }

          if (WifiMonitor.debug) {
            Log.i(WifiMonitor.tag,
              "NETWORK_STATE_CHANGED_ACTION "
                  + networkInfo.getDetailedState());
          }
        }
      } catch (Exception e) {
        ; // s'ignora l'error
      }
    }
  }
}
