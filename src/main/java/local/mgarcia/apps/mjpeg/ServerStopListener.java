package local.mgarcia.apps.mjpeg;

import local.mgarcia.apps.watchdog.TimeoutListener;

/**
 * Turns a watchdog timeout into disconnecting the client, which also wakes its thread and closes its
 * resources; the alive signal is ignored.
 */
final class ServerStopListener implements TimeoutListener {

    final ClientThread client;

    ServerStopListener(ClientThread clientThread) {
        super();

        client = clientThread;
    }

    @Override
    public final void onTimeout() {

        client.disconnect();
    }

    @Override
    public final void onAlive() {}
}
