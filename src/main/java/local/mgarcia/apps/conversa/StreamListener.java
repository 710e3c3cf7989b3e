package local.mgarcia.apps.conversa;

/**
 * Callbacks of a ConnectionManager2 to the application.
 */
public interface StreamListener {
	/** A connection was added; count is the number of connections. */
	void onSignal(int id, int count);

	/** A connection was removed while others remain; count is the number left. */
	void onProgress(int id, int count);

	/** An application message from connection connId. */
	void onEvent(int type, int prio, String message, int connId);

	/** Raw audio from connection connId. */
	void onAudio(byte[] buffer, int length, int connId);

	/**
	 * These three carry no arguments, so the listener cannot tell which connection, if any, they
	 * concern.
	 */
	void onStall();

	/** The conversation state changed; address names the peer where there is one. */
	void onMessage(int state, String address);

	void onClose();

	void onStop();
}
