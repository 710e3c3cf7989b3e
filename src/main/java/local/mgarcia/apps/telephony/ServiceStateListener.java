/*
 * Separate PhoneStateListener that CallStateMonitor.init registers for service-state updates. It
 * stores each new state code in the monitor's serviceState, which isInService compares with
 * STATE_IN_SERVICE.
 */
package local.mgarcia.apps.telephony;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

final class ServiceStateListener extends PhoneStateListener {

    final CallStateMonitor monitor;

    ServiceStateListener(CallStateMonitor monitor) {
        super();
        this.monitor = monitor;
    }

    @Override
    public final void onServiceStateChanged(ServiceState state) {
        super.onServiceStateChanged(state);

        monitor.serviceState = state.getState();
    }
}
