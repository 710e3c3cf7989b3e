package local.mgarcia.apps.conversa;

/**
 * A control packet read back by FrameParser.
 */
final class Packet {
	final int command;
	final int prio;
	final String placeHolder;

	Packet(int command, int prio, String placeHolder) {
		this.command = command;
		this.prio = prio;
		this.placeHolder = placeHolder;
	}
}
