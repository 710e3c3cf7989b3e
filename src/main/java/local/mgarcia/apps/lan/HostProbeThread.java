/*
 * Probes one slice of the subnet's hosts by opening a TCP connection to each on the client's port
 * and writing the request key, repeating the whole pass for the configured number of attempts.
 * Each thread ends by posting message 3 with its group index, which the scan handler counts to
 * stop the scan; only group 0 posts progress.
 */
package local.mgarcia.apps.lan;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Fil de connexió de sondeig a un host.
 * 
 */
final class HostProbeThread extends Thread {
  final DiscoveryClient controller;

  /**
   * Valor de continuar.
   */
  boolean running = true;
  private Socket socket = null;
  private OutputStream output = null;
  private int attempt = 0;
  private int group;
  private String[] hosts;

  public HostProbeThread(DiscoveryClient parent, int group, String[] hosts) {
    this.controller = parent;
    this.group = group;
    this.hosts = hosts;
  }

  @Override
  public final void run() {
    int hostCount = this.hosts.length;
    // Number of real hosts in this slice; the array itself may be longer, with the unused slots
    // left null.
    int total = this.controller.groupCounts[this.group];

    try {
      this.attempt = 0;
      int i = 0;

      // mentres que no s'acabi de sondejar...
      while (this.running && this.attempt < this.controller.attempts) {
        this.attempt++;
        // A pass ends early at the first null slot, when the thread is stopped, or once the
        // listener has set found.
        for (int j = 0; j < hostCount && this.running
            && !this.controller.found && this.hosts[j] != null; j++) {
          String target = this.hosts[j];
          InetSocketAddress targetAddr = null;
          i++;

          try {
            targetAddr = new InetSocketAddress(target, this.controller.port);
            Socket probe = new Socket();
            probe.connect(targetAddr, this.controller.timeoutMs);
            this.output = probe.getOutputStream();
            this.output.write(this.controller.requestKey.getBytes(), 0,
                this.controller.requestKey.length());
          } catch (Exception e) {
            ; // s'ignora l'error
          }
          closeStreams();

          // Progress is posted only once it reaches at least one percent: with 2 attempts and 100
          // hosts the denominator is 200, so i must reach 2.
          if (this.group == 0
              && (i * 100 / (this.controller.attempts * total)) != 0) {
            this.controller.handler.obtainMessage(
                0, i,
                (this.controller.attempts * total)).sendToTarget();
          }
        }
      }
    } catch (Exception ex) {
      ; // s'ignora l'error
    }

    // avisar que ha acabat
    this.controller.handler.obtainMessage(3,
        Integer.valueOf(this.group)).sendToTarget();

    // tancar Streams
    closeStreams();
  }

  /**
   * Aturar el servei.
   */
  public final void stopProbe() {
    // Clearing the flag ends both probe loops at their next check.
    this.running = false;
    interrupt();
    closeStreams();
  }

  /**
   * Tancar streams
   */
  private void closeStreams() {
    try {
      if (this.output != null) {
        this.output.close();
        this.output = null;
      }
    } catch (Exception ex) {
      ; // s'ignora l'error
    }
    try {
      if (this.socket != null) {
        this.socket.close();
        this.socket = null;
      }
    } catch (Exception ex) {
      ; // s'ignora l'error
    }
  }
}
