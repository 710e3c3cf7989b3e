package local.mgarcia.apps.lan;

import android.os.Handler;
import android.os.Message;

/**
 * Handler de processament del feedback de la descoberta.
 * 
 */
final class ScanHandler extends Handler {
  final DiscoveryClient controller;

  ScanHandler(DiscoveryClient parent) {
    this.controller = parent;
  }

  @Override
  public final void handleMessage(Message msg) {
    DiscoveryClient client = this.controller;

    switch (msg.what) { // de quin missatge es tracta?
    // indicador de progrés del procés
    case 0:
      client.onProgress(msg.arg1, msg.arg2);
      break;
    // host trobat
    case 1:
      String serverIp = (String) msg.obj;
      client.onHostFound(serverIp);
      // The first host found ends the whole scan.
      client.stopScan();
      break;
    // no s'ha trobat cap host
    case 2:
      client.onNotFound();
      client.stopScan();
      break;
    // un fil de sondeig ha acabat
    case 3:
      client.finishedSenders++;
      // The scan stops after MAX_THREADS groups report; a null group, which starts no thread,
      // reports when the scan starts.
      if (client.finishedSenders == DiscoveryClient.MAX_THREADS) {
        client.stopScan();
      }
      break;
    }
  }
}
