/*
 * Lists the two transports, each with an id and the most simultaneous peers it allows.
 */
package local.mgarcia.apps.conversa;

public enum Channel {
	CANAL_BLUETOOTH(0, 1),
	CANAL_WIFI(1, 3);
	int id, maxConnections;
	Channel(int id, int maxConnections) {
		this.id = id;
		this.maxConnections = maxConnections;
	}
	public final int getId() {
		return id;
	}
	public final int getMaxConnections() {
		return maxConnections;
	}
}
