package local.mgarcia.apps.a;

import java.io.IOException;

/**
 * Reader of the strings the code keeps encoded. By the owner's rule this build decodes none of
 * them: decode always throws, and each caller takes its own failure path.
 */
public final class Base64Codec {

	/**
	 * Every caller ends in its catch block, since no byte array is ever returned.
	 */
	public static byte[] decode(String a_encoded) throws IOException {
		throw new IOException("encoded strings are not decoded in this build");
	}
}
