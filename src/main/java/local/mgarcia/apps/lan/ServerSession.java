package local.mgarcia.apps.lan;

import android.content.Context;

/**
 * Sessió del servidor mentre els clients el poden trobar: manté la WIFI activa.
 * 
 */
public final class ServerSession extends NetworkSession {

  public ServerSession(Context context, String namespace, String subnamespace) {
    super(context, 9083, namespace, subnamespace, null);
  }

  public final void start() {
    // Each start takes the Wi-Fi lock that stop releases, so the two calls must pair.
    this.state = 2;
    acquireWifiLock();
  }

  public final void stop() {
    this.state = 0;
    releaseWifiLock();
  }
}
