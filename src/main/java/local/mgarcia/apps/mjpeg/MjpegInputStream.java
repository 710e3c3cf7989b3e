/*
 * Reads an MJPEG stream over HTTP and decodes one frame per readFrame call. connect sends a GET
 * with 1-second connect and read timeouts and wraps the body in a buffer of FRAME_MAX_LENGTH; it
 * returns null on protocol or IO errors. readFrame marks the stream and scans for the JPEG start
 * marker to measure the part header. It reads the length from that header, or scans for the end
 * marker when there is none, then rewinds and reads exactly the frame bytes.
 */
package local.mgarcia.apps.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class MjpegInputStream extends DataInputStream {
    private static final String TAG = MjpegInputStream.class.getSimpleName();
	
    private final byte[] soiMarker = {(byte) 0xFF,(byte) 0xD8};
    private final byte[] eoiMarker = {(byte) 0xFF,(byte) 0xD9};    
    private final String contentLengthHeader = "Content-Length";

	private final static int HEADER_MAX_LENGTH = 100;
    /**
     * 40100 bytes: this is the buffer size, the mark limit and the most bytes findMarker scans, so
     * a part header plus its frame must fit in it.
     */
    private final static int FRAME_MAX_LENGTH = 40000 + HEADER_MAX_LENGTH;
    private int contentLength = -1;
    
    private MjpegInputStream(InputStream in) {
    	super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
    }

	public static MjpegInputStream connect(String url){
		BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 1000);

        DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
        HttpGet request = new HttpGet(URI.create(url));

        try {
            HttpResponse res = httpclient.execute(request);

            return new MjpegInputStream(res.getEntity().getContent());
        } 
        catch (ClientProtocolException e) {
        	request.abort();
        } 
        catch (IOException e) {
        	request.abort();
        } 

        return null;
	}

	 /**
	  * Returns how many bytes were consumed up to and including the last marker byte, or -1 after
	  * FRAME_MAX_LENGTH bytes without a match. Casting to byte gives signed values that match the
	  * signed marker bytes, so 0xFF compares as -1 on both sides. Example: 'a' 'b' FF D8 returns
	  * 4.
	  */
	 private static int findMarker(final DataInputStream inputStream, final byte[] marker) throws IOException {
	        int lastMarkerByte = 0;
	        for (int len=0; len < FRAME_MAX_LENGTH; len++ ) {
	            final int byteFromInput = (byte)inputStream.readUnsignedByte();
	            if (byteFromInput == marker[lastMarkerByte]) {
	                lastMarkerByte++;
	                if (lastMarkerByte == marker.length) {
	                    return len+1;
	                }
	            } else {
	                lastMarkerByte = 0;
	            }            
	        }       
	        return -1;
	 }
	 
	 public final Bitmap readFrame() throws IOException {
		 	mark(FRAME_MAX_LENGTH);       
		    final int soiEnd = findMarker(this, soiMarker);
	        // Bytes before the start marker: a return of 50 gives a 48-byte header.
	        final int headerLen = soiEnd < 0 ? -1 : soiEnd - soiMarker.length;
	        // Rewinds to the mark so the header is read again from its first byte.
	        reset();
	        final byte[] header = new byte[headerLen];
	        this.readFully(header);
	        try {
	            final ByteArrayInputStream headerIn = new ByteArrayInputStream(header);
	            final Properties props = new Properties();
	            // Properties accepts ':' as a separator, so a "Content-Length: 1234" line loads as
	            // a key and value; when the key is missing, parseInt(null) throws
	            // NumberFormatException.
	            props.load(headerIn);
	            contentLength = Integer.parseInt(props.getProperty(contentLengthHeader));
	        } catch (final NumberFormatException nfe) {
	        	/* Si la capçalera no porta "Content-Length" es busca
	        	 * manualment el marcador de final d'imatge.
	        	 */
	            contentLength = findMarker(this, eoiMarker);
	        }        
	        // After the fallback scan, which starts just past the header, the count covers the
	        // start marker through the end marker, which is the whole JPEG. Rewinding, then
	        // skipping the header, leaves the stream at the start marker.
	        reset();
	        final byte[] frameData = new byte[contentLength];
	        skipBytes(headerLen);        
	        readFully(frameData);
	        return BitmapFactory.decodeStream( new ByteArrayInputStream(frameData));
	   }
}
