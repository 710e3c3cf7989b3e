package local.mgarcia.apps.conversa;

import local.mgarcia.apps.watchdog.TimeoutListener;

/** Watchdog callback routines. */
final class ProtocolCallbacks implements TimeoutListener {
    final PacketReader reader;

    ProtocolCallbacks(PacketReader reader){
        this.reader = reader;
    }

    /** Execute this on timeout. */
    @Override
    public final void onTimeout() {
        // Missed pings count as a lost connection: state 4, then teardown.
        reader.owner.setState(4);
        reader.owner.onStatus(reader.owner.connectionId);
    }

    /** Sends a ping, or times out when a Bluetooth write has stalled. */
    @Override
    public final void onAlive() {
        long now = System.currentTimeMillis();
        // On Bluetooth a write blocked longer than stallTimeout, e.g. over 7500 ms, counts as a
        // dead link, because a ping queued behind it would never be sent.
        if (reader.owner.writer != null && reader.owner.writer.lastWriteTime != 0L
                && now - reader.owner.writer.lastWriteTime > reader.owner.stallTimeout
                && reader.owner.channel == Channel.CANAL_BLUETOOTH) {
            onTimeout();
        } else {
            reader.owner.sendPacket(-10002, 0, String.valueOf(now));
        }
    }
}
