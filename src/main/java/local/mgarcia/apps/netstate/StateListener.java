package local.mgarcia.apps.netstate;

/**
 * Listener de l'estat de la xarxa.
 * 
 */
public interface StateListener {
  /**
   * The value passed depends on the source: WifiStateReceiver sends codes 0 to 6, while
   * BluetoothMonitor forwards whatever it receives.
   */
  public void onStateChanged(int state);
}
