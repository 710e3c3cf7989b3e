/*
 * Hashes a string's bytes, in the platform default charset, with a MessageDigest whose algorithm
 * name is Base64-encoded, and returns upper-case hex. Null input, or any exception, returns null.
 */
package local.mgarcia.apps.a;

import java.security.MessageDigest;

public final class HexDigest {


	public static String hashString(String a_string){
    	String value = null;
    	if (a_string != null){
    		value = digestHex(a_string.getBytes());
    	}
    	return value;
    }


	private static String digestHex(byte[] data) {
		String resultHex = null;
        try
        {
            if (data != null)
            {

                String result = "";
                MessageDigest digest = MessageDigest.getInstance(
                		new String(Base64Codec.decode(
                				"U0hBMQ=="
                				)));
                digest.update(data);


                // each byte is appended in base 16 without zero padding
                for( byte digestByte : digest.digest()) {
                    // Masking turns a negative byte into 0–255, so -1 becomes 255, which is "ff".
                    // Bytes 0x0A and 0xFF give "aff", and after upper-casing "AFF".
                    result = result + Integer.toString( digestByte & 0xFF, 16);
                }
                resultHex = result.toUpperCase();
            }
        }
        catch (Exception localException)
        {
        }
		return resultHex;
	}

}
