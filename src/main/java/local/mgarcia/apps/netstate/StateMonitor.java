package local.mgarcia.apps.netstate;

import android.content.Context;
import android.content.IntentFilter;

import java.nio.ByteOrder;

/**
 * Monitor de l'estat del maquinari.
 * 
 */
public abstract class StateMonitor implements StateListener {

  /**
   * Declared but not read anywhere in this class.
   */
  private static final String tag = StateMonitor.class.getSimpleName();

  /**
   * Depuració.
   */
  protected final static Boolean debug = Boolean.valueOf(false);
  /**
   * Context.
   */
  Context context = null;
  /**
   * Filtre d'esdeveniments.
   */
  protected IntentFilter filter = new IntentFilter();
  /**
   * Estat actual de l'adaptador.
   */
  protected int state = 0;
  /**
   * Listener associat.
   */
  protected StateListener listener = null;
  /**
   * Flag d'utilització;
   */
  protected Boolean enabled = null;

  /**
   * Obtenir l'adaptador actual.
   * 
   * @return Adaptador.
   */
  public abstract Object getManager();

  /**
   * Constructor.
   * 
   * @param context
   *          Context.
   * @param listener
   *          Listener de l'estat de l'adaptador.
   */
  public StateMonitor(Context context, StateListener listener) {
    this.context = context;
    this.listener = listener;
    // Set to false here so that the unboxing in the subclasses' start() and stop() never meets a
    // null.
    this.enabled = Boolean.valueOf(false);
  }

  /**
   * Iniciar la monitorització.
   */
  public abstract void start();

  /**
   * Aturar la monitorització.
   */
  public abstract void stop();

  /**
   * Determinar si l'adaptador es troba activat.
   * 
   * @return Retorna true si l'adaptador està activat.
   */
  public abstract Boolean isActive();

  /**
   * Activar l'adaptador.
   */
  public abstract void enable();

  /**
   * Obtenir l'estat actual de l'adaptador.
   * 
   * @return Estat actual de l'adaptador.
   */
  public final int getState() {
    return this.state;
  }

  /**
   * Assignar el listener de l'estat de connexió.
   * 
   * @param listener
   *          Listener a assignar.
   */
  public final void setListener(StateListener listener) {
    this.listener = listener;
  }

  /**
   * Convertir un enter a Network Order.
   * 
   * @param value
   *          Valor.
   * @return Ordre de xarxa.
   */
  public static int toNetworkOrder(int value) {
    // On a little-endian device the bytes are reversed, so 0x0100A8C0 becomes 0xC0A80001; on a
    // big-endian device the value is returned unchanged.
    return ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? Integer
        .reverseBytes(value) : value;
  }

  /**
   * Convertir un valor amb IP format en un long a String.
   * 
   * @param value
   *          Valor.
   * @return IP en format text.
   */
  public static String formatIp(long value) {
    return (((value >> 24) & 0xff) + "." + ((value >> 16) & 0xff) + "."
        + ((value >> 8) & 0xff) + "." + (value & 0xff));
  }

  /**
   * Convertir un IP a long.
   * 
   * @param ip
   *          Ip en text.
   * @return IP o 0 si l'IP és null.
   */
  public static long parseIp(String ip) {
    String[] parts = null;
    double value = 0, valuePartial = 0;

    if (ip == null) {
      return 0;
    }

    // The split argument is a regex, so the dot has to be escaped.
    parts = ip.split("\\.");

    for (int i = 0; i < parts.length; i++) {
      valuePartial = value; // sumar al valor que ja teniem l'anterior
      try {
        value = valuePartial + (Integer.parseInt(parts[i].trim()) % 256)
            * Math.pow(256, 3 - i);
      } catch (NumberFormatException e) {
        // A part that is not numeric counts as 0 instead of aborting the parse.
        value = valuePartial + 0;
      }
    }
    return (long) value;
  }
}
