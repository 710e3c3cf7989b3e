package local.mgarcia.apps.netstate;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.widget.Toast;

import java.util.Set;

/**
 * Monitor d'estat de l'adaptador.
 * 
 */
public class BluetoothMonitor extends StateMonitor implements StateListener {

  /**
   * Used only to prefix the debug toast text.
   */
  private static final String tag = BluetoothMonitor.class.getSimpleName();

  private BluetoothAdapter adapter = null;

  @Override
  public final Object getManager() {
    return adapter;
  }
  /**
   * Created eagerly with this monitor as its target, so it exists before start() registers it.
   */
  private BroadcastReceiver receiver = new BluetoothReceiver(this);

  /**
   * Constructor bàsic.
   * 
   * @param context
   *          Context.
   */
  public BluetoothMonitor(Context context) {
    // A null listener means onStateChanged events are dropped until setListener is called.
    super(context, null);

    this.state = 0;
    // The default adapter can be null on a device without Bluetooth, so every adapter call below
    // checks for null first.
    this.adapter = BluetoothAdapter.getDefaultAdapter();
  }

  /**
   * Constructor expert.
   * 
   * @param context
   *          Context.
   * @param listener
   *          Listener de l'estat.
   * @param adapter
   *          Adaptador.
   */
  public BluetoothMonitor(Context context, StateListener listener,
      BluetoothAdapter adapter) {
    super(context, listener);

    this.state = 0;
    this.adapter = adapter;
  }

  @Override
  public final void start() {
    // The enabled flag prevents a second registerReceiver call while the receiver is already
    // registered.
    if (!this.enabled) {
      this.enabled = true;
      this.filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
      this.context.registerReceiver(this.receiver, this.filter);
    }
  }

  @Override
  public final void stop() {
    try {
      if (this.enabled) {
        // Unregistering a receiver that is not registered throws; the catch keeps stop() from
        // failing in that case.
        this.context.unregisterReceiver(this.receiver);
      }
      this.enabled = false;
    } catch (Exception e) {
      ; // Evitar el forced unregister
    }
  }

  @Override
  public final Boolean isActive() {
    // The null check on adapter short-circuits the && before isEnabled is called, so a missing
    // adapter gives false.
    return ((this.adapter != null) ? Boolean.valueOf(true) : Boolean
        .valueOf(false))
        && this.adapter.isEnabled() ? Boolean.valueOf(true) : Boolean
        .valueOf(false);
  }

  @Override
  public final void enable() {
    if (this.adapter != null) {
      this.adapter.enable();
    }
  }

  /**
   * Desactivar l'adaptador.
   */
  public final void disable() {
    if (this.adapter != null) {
      this.adapter.disable();
    }
  }

  /**
   * Obtenir l'adaptador Bluetooth.
   * 
   * @return Adaptador o null si no es disposa.
   */
  public final BluetoothAdapter getAdapter() {
    return this.adapter;
  }

  /**
   * Obtenir la llista de dispositius enllaçats.
   * 
   * @return Llista de dispositius.
   */
  public final Set getBondedDevices() {
    // Returns null, not an empty set, when there is no adapter.
    return this.adapter == null ? null : this.adapter.getBondedDevices();
  }

  /**
   * Obtenir un dispositiu remot.
   * 
   * @param mac
   *          Direcció MAC.
   * @return Remot.
   */
  public final BluetoothDevice getRemoteDevice(String mac) {
    return this.adapter == null ? null : this.adapter.getRemoteDevice(mac);
  }

  @Override
  public final void onStateChanged(int state) {
    // debug is a constant false, so this toast never shows unless that constant changes.
    if (debug) {
      Toast.makeText(this.context,
        tag + " onCanviEstat==" + state, Toast.LENGTH_SHORT).show();
    }
    if (this.listener != null) {
      this.listener.onStateChanged(state);
    }
  }
}
