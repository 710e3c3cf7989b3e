/*
 * Declares an Activity subclass that adds nothing to Activity.
 */
package local.mgarcia.apps.conversa;

import android.app.Activity;

public class CercadorBluetooth extends Activity {}
