package local.mgarcia.apps.lan;

import android.content.Context;
import android.os.Handler;

import java.util.Random;

/**
 * Connexió basada en identificació del host en un grup determinat.
 * 
 */
public final class BeaconSession extends NetworkSession implements ScanCallback {

  private BeaconThread worker = null;

  /**
   * Contador d'enviaments.
   */
  int sentCount = 0;

  /**
   * Handler de missatges.
   */
  final Handler handler = new BeaconHandler(this);

  /**
   * Flag de si ha estat aturat.
   */
  boolean stopped = false;

  /**
   * Constructor expert.
   * 
   * @param context
   *          Context.
   * @param namespace
   *          Namespace de la globalitat.
   * @param subnamespace
   *          Subnamespace especial.
   */
  public BeaconSession(Context context, String namespace, String subnamespace) {
    // definir el port per defecte a: 9083
    super(context, 9083, namespace, subnamespace, null, (byte) 0);

    this.state = 0;
  }

  /**
   * Iniciar el servidor.
   */
  public final void start() {
    stop();

    acquireWifiLock();

    this.sentCount = 0;

    // iniciar la emisió
    this.state = 2;
    this.worker = new BeaconThread(this, (byte) 0);
    this.worker.start();
  }

  /**
   * Aturar el servei.
   */
  public final void stop() {
    this.state = 0;

    releaseMulticastLock();
    releaseWifiLock();

    if (this.worker != null) {
      this.worker.stopSending();
      this.worker = null;
    }
  }

  /**
   * Obtenir un valor aleatori entre 0 i 100.
   * 
   * @return Valor aleatori.
   */
  static int randomPercent() {
    // Gives an integer from 0 to 100 inclusive, because nextDouble is below 1.0.
    return (int) (101.0 * new Random().nextDouble());
  }

  @Override
  public final void onProgress(int progress, int total) {
  }

  @Override
  public final void onHostFound(String host) {
  }

  @Override
  public final void onFound() {
    if (this.callback != null) {
      this.callback.onFound();
    }
  }

  @Override
  public final void onNotFound() {
  }
}
