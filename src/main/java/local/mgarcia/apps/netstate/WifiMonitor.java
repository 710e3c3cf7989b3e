package local.mgarcia.apps.netstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import hotspot.wifi.ap.HotspotManager;

/**
 * Monitor de connexió.
 * 
 */
public class WifiMonitor extends StateMonitor implements StateListener {

  /**
   * Package-private because WifiStateReceiver logs with it.
   */
  static final String tag = WifiMonitor.class.getSimpleName(); //$NON-NLS-1$

  private WifiManager wifiManager = null;
  private BroadcastReceiver receiver = new WifiStateReceiver(this);
  /**
   * These fields are package-private because WifiStateReceiver reads them before and after
   * refreshConnection() to detect a change in the connection.
   */
  long ipValue = 0;
  String ipAddress = null;
  String ssid = null;
  NetworkInfo.DetailedState lastDetailedState = null;
  HotspotManager hotspot = null;
  /**
   * Starts out as the hotspot state seen at construction time; after that it changes only through
   * setTethering.
   */
  private boolean tethering = false;

  @Override
  public final Object getManager() {
    return this.wifiManager;
  }

  /**
   * Constructor bàsic.
   * 
   * @param context
   *          Context.
   */
  public WifiMonitor(Context context) {
    super(context, null);

    this.state = WifiManager.WIFI_STATE_DISABLED;
    // The basic constructor always gets the manager from the system; the expert one takes the one
    // it is given, which may be null.
    this.wifiManager = (WifiManager) context
        .getSystemService(Context.WIFI_SERVICE);
    this.hotspot = new HotspotManager(context);
    this.tethering = this.hotspot.isHotspotEnabled();
  }

  /**
   * Constructor expert.
   * 
   * @param context
   *          Context.
   * @param listener
   *          Listener de l'estat.
   * @param wifiManager
   *          Adaptador.
   */
  public WifiMonitor(Context context, StateListener listener,
      WifiManager wifiManager) {
    super(context, listener);

    this.state = WifiManager.WIFI_STATE_DISABLED;
    this.wifiManager = wifiManager;
    this.hotspot = new HotspotManager(context);
    this.tethering = hotspot.isHotspotEnabled();
  }

  @Override
  public final void start() {
    // Reset on every start(), even when already running, so the receiver's comparison with the
    // previous state starts over.
    this.lastDetailedState = null;
    if (!this.enabled) {
      this.enabled = true;
      this.filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
      // The hotspot broadcast is matched by its literal action string; WifiStateReceiver compares
      // against the same string.
      this.filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
      this.filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      this.context.registerReceiver(this.receiver, this.filter);
      // primera mostra
      if (isWifiConnected()) {
        refreshConnection();
      }
    }
  }

  @Override
  public final void stop() {
    try {
      if (this.enabled) {
        this.context.unregisterReceiver(this.receiver);
      }
      this.enabled = false;
    } catch (Exception e) {
      ; // Evitar el forced unregister
    }
  }

  @Override
  public final Boolean isActive() {
    // True when the Wi-Fi is both enabled and connected, or when the hotspot is on. A null manager
    // gives false before anything else is checked.
    Boolean active = ((this.wifiManager != null) ? Boolean.valueOf(true)
        : Boolean.valueOf(false))
        && (isWifiConnected() && this.wifiManager.isWifiEnabled() || this.hotspot
            .isHotspotEnabled()) ? Boolean.valueOf(true) : Boolean.valueOf(false);
    if (debug) {
      Log.i(tag, "isAdaptadorActivat(): " + active); //$NON-NLS-1$
    }
    return active;
  }

  @Override
  public final void enable() {
    if (this.wifiManager != null) {
      this.wifiManager.setWifiEnabled(true);
    }
  }

  /**
   * Desactivar l'adaptador.
   */
  public final void disable() {
    if (this.wifiManager != null) {
      this.wifiManager.setWifiEnabled(false);
    }
  }

  /**
   * Obtenir el WifiManager.
   * 
   * @return Adaptador.
   */
  public final WifiManager getWifiManager() {
    return this.wifiManager;
  }

  /**
   * Determinar si el hotspot es trobe actiu.
   * 
   * @return Retorna true si el hotspot està actiu.
   */
  public final boolean isHotspotOn() {
    return this.hotspot.isHotspotEnabled();
  }

  /**
   * Determinar el tipus de mode tethering (true si utilitza tethering, false
   * altrament).
   * 
   * @param tetheringMode
   *          Tethering.
   */
  public final void setTethering(boolean tetheringMode) {
    this.tethering = tetheringMode;
    if (debug) {
      Log.i(tag, "mComunicacioUtilitzaTethering(): " + tetheringMode); //$NON-NLS-1$
    }
  }

  /**
   * Determinar si utilitza el mode tethering
   * 
   * @return Si retorna true utilitza el mode tethering, si no no l'utilitza.
   */
  public final boolean isTethering() {
    return tethering;
  }

  /**
   * Determinar si la WIFI es troba connectada a la xarxa.
   * 
   * @return Retorna true si la xarxa es troba connectada.
   */
  private boolean isWifiConnected() {
    ConnectivityManager connectivityManager = (ConnectivityManager) this.context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = connectivityManager
        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    // getNetworkInfo can return null on devices without Wi-Fi, and this line would then throw.
    return info.isConnected();
  }

  /**
   * Obtenir la informació de la connexió.
   * 
   * @return Retorna false si la connexió WIFI no té IP.
   */
  public final boolean refreshConnection() {
    boolean result = true;

    ipValue = 0;
    ipAddress = null;
    ssid = null;

    // Hotspot mode takes its IP from HotspotManager instead of WifiInfo, and the SSID falls back
    // to "AP" when there is no configuration.
    if (this.hotspot.isHotspotEnabled()) {
      WifiConfiguration con = this.hotspot.getConfiguration();
      ipAddress = new String(this.hotspot.getHotspotIp());
      ipValue = parseIp(ipAddress);
      if (debug) {
        Log.i(tag,
          "obtenirInformacioConnexioWifi() ipInterficie=" + ipAddress);
        Log.i(tag,
          "obtenirInformacioConnexioWifi() pinInterficie=" + ipValue);
        Log.i(tag, "obtenirInformacioConnexioWifi() convertirIP(pinInterficie)="
          + formatIp(ipValue));
      }

      if (con == null) {
        ssid = "AP";
      } else {
        ssid = con.SSID;
      }
    } else {
      // obtenir el SSID de la connexió activa
      WifiInfo con = (this.wifiManager != null) ? this.wifiManager
          .getConnectionInfo() : null;

      // No manager or an IP of 0 means there is no address yet, so the method returns false and
      // leaves the IP and SSID cleared.
      if (con != null && con.getIpAddress() != 0) {
        // guardar l'IP de la connexió activa
        ipValue = toNetworkOrder(con.getIpAddress());
        int temp = toNetworkOrder(con.getIpAddress());
        // The address is widened to an unsigned 32-bit long, so 192.x.x.x, which is negative as an
        // int, stays positive.
        if (temp < 0) {
          ipValue = (temp & 0xFFFFFFFFL);
        } else {
          ipValue = temp;
        }
        ipAddress = formatIp(ipValue);
        if (con.getSSID() == null) {
          ssid = null;
        } else {
          ssid = con.getSSID();
        }
      } else {
        result = false;
      }
    }

    if (debug) {
      Log.i(tag, "SSID=" + ssid + "/IP=" + ipAddress + "/" + "PIN=" + ipValue); //$NON-NLS-1$
    }

    return result;
  }

  /**
   * Obtenir l'IP (en form long)
   * 
   * @return Valor IP de la interfície o 0 si no hi ha IP.
   */
  public final long getIpValue() {
    return ipValue;
  }

  /**
   * Obtenir IP
   * 
   * @return IP.
   */
  public final String getIp() {
    return ipAddress;
  }

  /**
   * Obtenir el SSID de la connexió
   * 
   * @return SSID connectat.
   */
  public final String getSsid() {
    return ssid;
  }

  /**
   * Obtenir la IP activa
   * 
   * @return IP activa o null si no n'hi ha.
   */
  public final String getActiveIp() {
    // Returns the IP only when a refresh succeeds and the hotspot is on; a plain Wi-Fi client
    // connection gives null here.
    return this.refreshConnection()
        && this.hotspot.isHotspotEnabled() ? ipAddress : null;
  }

  /**
   * Obtenir el valor de la màscara de la xarxa.
   * 
   * @return Màscara de xarxa.
   */
  public final long getNetmask() {
    long netmaskValue = 0;

    if (hotspot.isHotspotEnabled()) {
      // The hotspot and a zero DHCP mask both fall back to a /24 mask; a null manager gives 0.
      netmaskValue = parseIp("255.255.255.0");
    } else if (wifiManager != null) {
      DhcpInfo dhcp = wifiManager.getDhcpInfo();
      if (dhcp.netmask == 0) {
        netmaskValue = parseIp("255.255.255.0");
      } else {
        // Widened to an unsigned 32-bit long like the IP, so 255.x.x.x stays positive.
        netmaskValue = toNetworkOrder(dhcp.netmask) & 0xFFFFFFFFL;
      }
    }
    return netmaskValue;
  }

  @Override
  public final void onStateChanged(int state) {
    if (debug) {
      Log.i(tag, tag + " onCanviEstat==" + state); //$NON-NLS-1$
    }
    if (this.listener != null) {
      this.listener.onStateChanged(state);
    }
  }
}
