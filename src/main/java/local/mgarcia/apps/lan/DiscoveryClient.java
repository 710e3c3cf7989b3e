package local.mgarcia.apps.lan;

import android.content.Context;
import android.os.Handler;

import java.util.List;

import local.mgarcia.apps.netstate.StateMonitor;

/**
 * Client de descoberta.
 * 
 */
public final class DiscoveryClient extends NetworkSession implements
    ScanCallback {
  /**
   * Nombre de fils maxim.
   */
  final static int MAX_THREADS = 50;

  /**
   * Flag d'existència.
   */
  boolean found = false;

  /**
   * Llista d'hosts de la subxarxa.
   */
  private List hosts = null;

  private ListenerThread listenerThread = null;

  /**
   * Hosts are dealt round-robin into MAX_THREADS groups, one group per probe thread.
   */
  private String[][] hostGroups = new String[MAX_THREADS][];
  int[] groupCounts = new int[MAX_THREADS];

  private HostProbeThread[] senderThreads = new HostProbeThread[MAX_THREADS];

  /**
   * Nombre de fils acabats.
   */
  int finishedSenders = 0;

  /**
   * Temps d'espera de cada connexió (ms).
   */
  int timeoutMs = 0;

  /**
   * Nombre d'intents sobre cada IP.
   */
  int attempts = 0;

  /**
   * Handler del procés.
   */
  final Handler handler = new ScanHandler(this);

  /**
   * Nombre de hosts per fil.
   */
  private int hostsPerGroup;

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
  public DiscoveryClient(Context context, int port, String namespace,
      String subnamespace, ScanCallback callback) {
    super(context, port, namespace, subnamespace, callback);

    try {
      // generar la llista d'hosts
      SubnetHostList list = new SubnetHostList(
          StateMonitor.formatIp(this.localIpValue),
          StateMonitor.formatIp(this.netmaskValue));
      // The argument passed to listHosts is 5000.
      this.hosts = list.listHosts(5000);
    } catch (IllegalArgumentException e) {
      ; // evitar el peta per falta de rutes, màscares, etc.
    }

    // si la rotlla està petada...
    if (this.hosts == null) {
      for (int i = 0; i < DiscoveryClient.MAX_THREADS; i++) {
        this.hostGroups[i] = null;
        this.groupCounts[i] = 0;
      }
    } else {
      // This overestimates the group size. For 254 hosts it is 5 + 4 * 50 = 205 slots, while each
      // group really gets at most 6.
      this.hostsPerGroup = this.hosts.size() / DiscoveryClient.MAX_THREADS
          + this.hosts.size() % DiscoveryClient.MAX_THREADS
          * DiscoveryClient.MAX_THREADS;
      for (int i = 0; i < DiscoveryClient.MAX_THREADS; i++) {
        this.hostGroups[i] = new String[this.hostsPerGroup];
        this.groupCounts[i] = 0;
      }

      int i = 0;
      while (i < this.hosts.size()) {
        for (int j = 0; i < this.hosts.size()
            && j < DiscoveryClient.MAX_THREADS; i++, j++) {
          // Host i goes into group i mod MAX_THREADS. Unused slots stay null, and the probe loop
          // stops at the first null.
          this.hostGroups[j][this.groupCounts[j]++] = (String) this.hosts.get(i);
        }
      }
    }

    // Both an empty host list and a failed parse leave every group null, so startScan starts no
    // probe threads.
    this.state = 0;
  }

  /**
   * Iniciar el client amb una sota xarxa específica.
   * 
   * @param timeoutMs
   *          Temps d'espera de cada connexió (ms).
   * @param attempts
   *          Nombre de intents sobre cada IP.
   */
  public final void startScan(int timeoutMs, int attempts) {
    // Any previous scan is stopped first, so old threads never share the handler with new ones.
    stopScan();
    this.found = false;

    acquireWifiLock();

    // assignar el timeout (min.10ms)
    this.timeoutMs = timeoutMs > 10 ? timeoutMs : 10;
    this.attempts = attempts;

    // The listener starts before the probes, so replies to the first requests are not missed.
    this.listenerThread = new ListenerThread(this, (byte) 0);
    this.listenerThread.start();

    // engegar els feligresos
    this.finishedSenders = 0;
    this.state = 1;
    for (int i = 0; i < DiscoveryClient.MAX_THREADS; i++) {
      if (this.hostGroups[i] == null) {
        this.senderThreads[i] = null;
        // a group with no thread counts as finished, so the scan still ends
        this.handler.obtainMessage(3, Integer.valueOf(i)).sendToTarget();
      } else {
        this.senderThreads[i] = new HostProbeThread(this, i, this.hostGroups[i]);
        this.senderThreads[i].start();
      }
    }
  }

  /**
   * Aturar el servei.
   */
  public final void stopScan() {
    this.state = 0;

    // aturar la recepció
    if (this.listenerThread != null) {
      this.listenerThread.stopListening();
      this.listenerThread = null;
    }

    // aturar els feligresos
    for (int i = 0; i < DiscoveryClient.MAX_THREADS; i++) {
      if (this.senderThreads[i] != null) {
        this.senderThreads[i].stopProbe();
        this.senderThreads[i] = null;
      }
    }

    releaseWifiLock();
  }

  @Override
  public final void onProgress(int progress, int total) {
    if (this.callback != null) {
      this.callback.onProgress(progress, total);
    }
  }

  @Override
  public final void onHostFound(String host) {
    if (this.callback != null) {
      this.callback.onHostFound(host);
    }
  }

  @Override
  public final void onFound() {
  }

  @Override
  public final void onNotFound() {
    if (this.callback != null) {
      this.callback.onNotFound();
    }
  }
}
