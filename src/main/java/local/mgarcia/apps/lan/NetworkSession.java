package local.mgarcia.apps.lan;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import local.mgarcia.apps.conversa.ConnectionManager2;
import local.mgarcia.apps.netstate.StateMonitor;
import local.mgarcia.apps.netstate.WifiMonitor;
import local.mgarcia.apps.a.HexDigest;

/**
 * Connexió en una xarxa.
 * 
 */
public class NetworkSession {

  protected static final String tag = NetworkSession.class.getSimpleName();

  /**
   * Estat del procés.
   */
  protected int state = 0;
  /**
   * Context.
   */
  protected Context context = null;
  /**
   * Port de la conversa.
   */
  protected int port = 0;
  /**
   * IP local en format text.
   */
  protected String localIp = null;
  /**
   * IP local en format Long.
   */
  protected long localIpValue = 0;
  /**
   * Màscara de xarxa.
   */
  protected long netmaskValue = 0;
  /**
   * Identificador del namespace.
   */
  protected String namespace = null;
  /**
   * Callback de la connexió.
   */
  protected ScanCallback callback = null;
  /**
   * Clau pel servidor.
   */
  protected String requestKey = null;
  /**
   * Clau pel client.
   */
  protected String responseKey = null;
  /**
   * Bloqueig de multi difusió.
   */
  protected WifiManager.MulticastLock multicastLock = null;
  /**
   * Bloqueig de la WIFI.
   */
  protected WifiManager.WifiLock wifiLock = null;

  /**
   * Constructor bàsic.
   * 
   * @param context
   *          Context.
   * @param port
   *          Port.
   * @param namespace
   *          Namespace de la globalitat.
   * @param subnamespace
   *          Subnamespace especial.
   * @param callback
   *          Callback.
   */
  public NetworkSession(Context context, int port, String namespace,
      String subnamespace, ScanCallback callback) {
    // Both constructors behave the same; the byte argument is only there to give a different
    // signature.
    init(context, port, namespace, subnamespace, callback);
  }

  /**
   * Constructor expert.
   * 
   * @param context
   *          Context.
   * @param port
   *          Port.
   * @param namespace
   *          Namespace de la globalitat.
   * @param subnamespace
   *          Subnamespace especial.
   * @param callback
   *          Callback.
   * @param z
   *          No s'utilitza.
   */
  public NetworkSession(Context context, int port, String namespace,
      String subnamespace, ScanCallback callback, byte z) {
    init(context, port, namespace, subnamespace, callback);
  }

  /**
   * Iniciar la classe.
   * 
   * @param context
   *          Context.
   * @param port
   *          Port.
   * @param namespace
   *          Namespace de la globalitat.
   * @param subnamespace
   *          Subnamespace especial.
   * @param callback
   *          Callback.
   */
  private void init(Context context, int port, String namespace,
      String subnamespace, ScanCallback callback) {
    try {
      WifiMonitor monitor = new WifiMonitor(context);

      monitor.refreshConnection();

      this.context = context;
      this.port = port;
      // A null namespace throws here, and the catch below then leaves the keys and addresses
      // unset.
      this.namespace = namespace.toUpperCase();
      this.callback = callback;
      this.localIpValue = monitor.getIpValue();
      this.netmaskValue = monitor.getNetmask();
      this.localIp = StateMonitor.formatIp(this.localIpValue);

      Date date = new Date();
      String serverKey = null;
      String clientKey = null;
      // The date is part of the hashed keys, so a client and a server agree only if both build
      // their keys on the same calendar day in their own time zone.
      DateFormat defaultDateFormat = new SimpleDateFormat("yyyyMMdd");
      String formattedDate = defaultDateFormat.format(date);

      // generar les claus de peticions i resposta
      if (subnamespace == null) {
        // A null subnamespace becomes the text "null", so null and "null" give the same keys.
        subnamespace = "null";
      }
      // Requests and responses use different prefixes, so a node's own request never matches the
      // response it is waiting for.
      serverKey = "PETICIO_" + this.namespace + "#" + subnamespace
        + formattedDate;
      clientKey = "RESPOSTA_" + this.namespace + "#" + subnamespace
        + formattedDate;

      // si falla el hash, s'assigna la clau sense data
      this.requestKey = HexDigest.hashString(serverKey);
      this.responseKey = HexDigest.hashString(clientKey);
      // The fallback keys leave out the date, so they can only match a peer whose hash also
      // failed.
      if (this.requestKey == null) {
        this.requestKey = "PETICIO_" + this.namespace + "#" + subnamespace;
      }
      if (this.responseKey == null) {
        this.responseKey = "RESPOSTA_" + this.namespace + "#" + subnamespace;
      }
    } catch (Exception e) {
      ; // s'ignora l'error
    }
  }

  /**
   * Adquirir el bloqueig de la WIFI.
   */
  protected final void acquireWifiLock() {
    // Any lock already held is released first, so repeated calls do not stack locks.
    releaseWifiLock();
    try {
      WifiManager wifiManager = (WifiManager) this.context
          .getSystemService(Context.WIFI_SERVICE);
      this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
        ConnectionManager2.class.getPackage().getName());
      if (!this.wifiLock.isHeld()) {
        this.wifiLock.acquire();
      }
    } catch (Exception e) {
      ; // s'ignora l'error
    }
  }

  /**
   * Alliberar el bloqueig de la WIFI.
   */
  protected final void releaseWifiLock() {
    if (this.wifiLock != null && this.wifiLock.isHeld()) {
      this.wifiLock.release();
      // The field is cleared only when the lock was held; an unheld lock object stays in place.
      this.wifiLock = null;
    }
  }

  /**
   * Bloquejar el SO per realitzar una multicomunicació.
   */
  protected final void acquireMulticastLock() {
    try {
      releaseMulticastLock();
      if (this.context != null) {
        WifiManager w = (WifiManager) this.context
            .getSystemService(Context.WIFI_SERVICE);
        this.multicastLock = w.createMulticastLock(tag);
        if (this.multicastLock != null && !this.multicastLock.isHeld()) {
          this.multicastLock.acquire();
        }
      }
    } catch (Exception e) {
      ; // s'ignora l'error
    }
  }

  /**
   * Alliberar el SO del bloqueig per realitzar una multicomunicació.
   */
  protected final void releaseMulticastLock() {
    if (this.multicastLock != null && this.multicastLock.isHeld()) {
      this.multicastLock.release();
      this.multicastLock = null;
    }
  }

  /**
   * Obtenir la direcció de difusió.
   * 
   * @return Adreça de difusió.
   */
  public final InetAddress getBroadcastAddress() {
    WifiMonitor util = new WifiMonitor(this.context);
    InetAddress broadcastAddress = null;

    // tethering
    if (util.isHotspotOn()) {
      // The hotspot branch uses a fixed broadcast address and ignores the real hotspot subnet.
      String[] text = "192.168.43.255".split("\\.");
      byte[] bytes = new byte[4];
      for (int i = 0; i < 4; i++) {
        bytes[i] = (byte) (Integer.parseInt(text[i]) & 0xff);
      }
      try {
        broadcastAddress = InetAddress.getByAddress(bytes);
      } catch (UnknownHostException e) {
        ; // no fer res
      }
    } else { // any altre
      DhcpInfo dhcp = ((WifiManager) this.context
          .getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
      int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
      byte[] quads = new byte[4];

      for (int k = 0; k < 4; k++) {
        // DhcpInfo integers keep the first octet in the low byte, so the bytes are taken starting
        // from the low end.
        quads[k] = (byte) ((broadcast >> k * 8) & 0xff);
      }
      try {
        broadcastAddress = InetAddress.getByAddress(quads);
      } catch (UnknownHostException e) {
        ; // no fer res
      }
    }

    // The monitor was never started here, so stop() does nothing since enabled is false.
    util.stop();

    return broadcastAddress;
  }
}
