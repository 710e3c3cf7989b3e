package local.mgarcia.apps.conversa;

/**
 * Callbacks of one connection (a ConnectionManager) to its owner: raw data, control events,
 * status changes and the handshake.
 */
interface ServiceListener {
	/** Raw data read from the data socket. */
	void onAudio(int id, byte[] buffer, int length);

	/** An application packet (command outside the reserved range). */
	void onEvent(int id, int command, int prio, String message);

	/** The connection was closed or lost. */
	void onStatus(int id);

	/** The data stream lags behind. */
	void onError(int id);

	/** The handshake has completed with this remote device. */
	void onEntity(int id, Device device);

	/** Decides whether the remote device that asks to connect is accepted. */
	boolean handleEntity(int id, Device device);

	/** The connection could not be set up or was not ready in time. */
	void onWarning(int id);
}
