package local.mgarcia.apps.conversa;

import java.util.TimerTask;

// Fails the connection when the handshake has not finished in time.
final class ConnectTimeoutTask extends TimerTask {
    /**
     * One-shot timer task armed by connect().
     */
    final ConnectionManager owner;

    ConnectTimeoutTask(ConnectionManager manager) {
        owner = manager;
    }

    @Override
    public final void run() {
        // Does nothing if the handshake already finished; onEntity also cancels the timer.
        if(owner.getPhase() != 2){
            owner.onWarning(owner.connectionId);
        }
    }
}
