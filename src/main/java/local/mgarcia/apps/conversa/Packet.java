package local.mgarcia.apps.conversa;

/**
 * A control packet read back by FrameParser.
 */
final class Packet {
	/**
	 * These are the header values as read. The text has already been decoded from UTF-8.
	 */
	final int command;
	final int prio;
	final String text;

	Packet(int command, int prio, String text) {
		this.command = command;
		this.prio = prio;
		this.text = text;
	}
}
