package local.mgarcia.apps.conversa;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Frames control packets as command, priority and text length (three big-endian ints) followed by
 * the UTF-8 text, and reads them back from a stream that may split or join them in any way.
 */
final class FrameParser {
	/**
	 * This is three 4-byte ints. For example, buildPacket(1, 0, "hi") gives 14 bytes: 12 of header
	 * and then 2 of text.
	 */
	private static final int headerSize = 12;

	/** Packets read back whole, oldest first. */
	final Queue packets = new LinkedList();

	/** Bytes of a packet not yet complete. */
	private byte[] pending = new byte[0];

	static byte[] buildPacket(int command, int prio, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(headerSize + bytes.length).putInt(command).putInt(prio)
				.putInt(bytes.length).put(bytes).array();
	}

	/**
	 * Adds the bytes read from the stream and queues every packet they complete.
	 * @throws EOFException at end of stream (length -1), so the reader ends the link
	 */
	final void feed(byte[] buffer, int length) throws IOException {
		if (length < 0) {
			throw new EOFException();
		}
		// The tail left unread by the previous call goes first, so a packet split across reads is
		// joined back together.
		byte[] joined = Arrays.copyOf(pending, pending.length + length);
		System.arraycopy(buffer, 0, joined, pending.length, length);
		ByteBuffer in = ByteBuffer.wrap(joined);
		while (in.remaining() >= headerSize) {
			int command = in.getInt();
			int prio = in.getInt();
			int size = in.getInt();
			if (in.remaining() < size) {
				// Steps back over the header so that the incomplete packet stays whole in pending
				// until the next feed brings the rest of it.
				in.position(in.position() - headerSize);
				break;
			}
			byte[] text = new byte[size];
			in.get(text);
			packets.add(new Packet(command, prio, new String(text, StandardCharsets.UTF_8)));
		}
		// Keeps only the bytes after the last whole packet. When every packet was complete,
		// pending becomes empty.
		pending = Arrays.copyOfRange(joined, in.position(), joined.length);
	}
}
