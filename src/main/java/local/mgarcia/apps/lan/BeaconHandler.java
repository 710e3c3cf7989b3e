package local.mgarcia.apps.lan;

import android.os.Handler;
import android.os.Message;

/**
 * Handler de processament del feedback de la descoberta.
 * 
 */
final class BeaconHandler extends Handler {
  final BeaconSession session;

  BeaconHandler(BeaconSession session) {
    this.session = session;
  }

  @Override
  public final void handleMessage(Message msg) {
    BeaconSession beacon = this.session;

    switch (msg.what) { // de quin missatge es tracta?
    // host trobat
    case 0:
      // Code 0 is the only message this handler acts on; any other code is ignored.
      beacon.onFound();
      break;
    }
  }
}
