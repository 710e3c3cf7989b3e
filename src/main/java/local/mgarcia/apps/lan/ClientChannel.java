package local.mgarcia.apps.lan;

import android.content.Context;

/**
 * Cerca del servidor a la subxarxa: un DiscoveryClient al port dels beacons (9083) que informa el
 * seu listener.
 * 
 */
public final class ClientChannel implements ScanCallback {

  /**
   * Listener de la cerca.
   */
  public interface Listener {
    public void onScanStart();

    public void onScanFinish();

    public void onScanProgress(int progress, int total);

    public void onDeviceFound(String address);
  }

  private final DiscoveryClient client;
  private final Listener listener;

  /**
   * Nombre de servidors trobats.
   */
  private int serverCount = 0;

  public ClientChannel(Context context, String namespace, String subnamespace,
      Listener listener) {
    this.listener = listener;
    // Uses port 9083, the same port that ServerSession passes to NetworkSession.
    this.client = new DiscoveryClient(context, 9083, namespace, subnamespace, this);
  }

  /**
   * The address and mask are those DiscoveryClient takes itself from WifiMonitor: on a hotspot,
   * its IP with a /24 mask.
   */
  public ClientChannel(Context context, String ip, String mask, String namespace,
      String subnamespace, Listener listener) {
    this(context, namespace, subnamespace, listener);
  }

  /**
   * Inicia la cerca.
   * 
   * @param intervalMs
   *          Temps d'espera de cada connexió (ms).
   * @param retries
   *          No s'utilitza.
   * @param threshold
   *          No s'utilitza.
   * @param attempts
   *          Nombre d'intents sobre cada IP.
   */
  public final void setParameters(int intervalMs, int retries, int threshold, int attempts) {
    // Reset before each scan, so the count covers only the current scan.
    this.serverCount = 0;
    // The listener hears onScanStart before startScan can report any progress.
    this.listener.onScanStart();
    this.client.startScan(intervalMs, attempts);
  }

  /**
   * Stops the scan without calling onScanFinish.
   */
  public final void close() {
    this.client.stopScan();
  }

  public final int getServerCount() {
    return this.serverCount;
  }

  @Override
  public final void onProgress(int progress, int total) {
    this.listener.onScanProgress(progress, total);
  }

  @Override
  public final void onHostFound(String host) {
    // Every report is counted, so a host reported twice is counted twice.
    this.serverCount++;
    this.listener.onDeviceFound(host);
  }

  @Override
  public final void onFound() {
  }

  /**
   * This is the only place that calls onScanFinish.
   */
  @Override
  public final void onNotFound() {
    this.listener.onScanFinish();
  }
}
