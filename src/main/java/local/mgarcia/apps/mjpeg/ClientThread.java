/*
 * Serves one HTTP client a stream of JPEG frames over a socket. run reads the start of the
 * request, applies the "qualitat" query parameter to the owner's quality, and writes a
 * multipart/x-mixed-replace response header. It then loops: it waits while ready is true, and
 * publishFrame wakes it after setting frame and clearing ready, so it writes one JPEG part and
 * sets ready again. disconnect ends the loop by clearing both flags and notifying. closeResources
 * stops the watchdog, closes the streams and socket, and posts MSG_CLIENT_TERMINATED with this
 * thread's id so the server drops the client.
 */
package local.mgarcia.apps.mjpeg;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;
import java.util.StringTokenizer;

import local.mgarcia.apps.watchdog.Watchdog;

class ClientThread extends Thread {
	public ClientThread(MjpegServer mjpegServer, Socket socket) {
		super();
		this.owner = mjpegServer;
		this.socket = socket;
	}

	@Override
	public void run() {
		String boundary = "separador";
		setName(ClientThread.class.getName());
		
		try {			
			this.socket.setSoTimeout(5000);
			this.input = this.socket.getInputStream();
			this.out = this.socket.getOutputStream();
			this.connected = true;
			final String qualityParam = "qualitat";
			if (this.input != null){
				// A single read fills at most the 200-byte buffer, and any unused tail of the
				// buffer stays zero bytes inside request.
				this.input.read(this.requestBuffer);
				this.request = new String(this.requestBuffer);
				Properties paramList = parseRequest(this.request);
				if (paramList.containsKey(qualityParam)){
					final String qualityValue = paramList.getProperty(qualityParam);
					// Matching ignores case, so "Alta" selects ALTA; any other value, including an
					// empty one, falls through to BAIXA.
					if (qualityValue.compareToIgnoreCase(Quality.ALTA.getLabel())==0){
						this.owner.setQuality(Quality.ALTA);
					} else if (qualityValue.compareToIgnoreCase(Quality.MITJANA.getLabel())==0) {
						this.owner.setQuality(Quality.MITJANA);
					} else {
						this.owner.setQuality(Quality.BAIXA);
					}
				}
			}
			
			this.out.write(("HTTP/1.0 200 OK\r\n" +
	    			"Server: BabyMonitorAllInOne\r\n" +
	    			"Connection: close\r\n" +
	    			"Max-Age: 0\r\n" +
	    			"Expires: 0\r\n" +
	    			"Cache-Control: no-cache, private\r\n" +
	    			"Pragma: no-cache\r\n" +
	    			"Content-Type: multipart/x-mixed-replace; " +
	    			"boundary=--" + boundary + "\r\n" +
	    			"\r\n").getBytes());
			this.out.flush();			
			
			if(this.watchdog != null) {
				this.watchdog.stop();
				this.watchdog = null;
			}
			
			// The watchdog is touched after each frame written and is stopped in closeResources.
			this.watchdog = new Watchdog(1000, 2, new ServerStopListener(this));
			this.watchdog.start();
			// ready set to true tells publishFrame that this client is waiting and may be given a
			// frame.
			this.ready = true;
			
			while (this.connected && this.socket.isConnected()) {
				
				synchronized(this) {
					// The loop absorbs spurious wakeups: only publishFrame clearing ready, or
					// disconnect, lets the thread leave.
					while(this.ready) {
						try {
								wait();
						} catch(Exception e) {
								
						}
					}
				}
				
				// disconnect clears connected before notifying, so a wake caused by it exits here
				// without writing the stale frame.
				if(!this.connected) break;

				if (this.socket != null) {
	                // Each part is the boundary line, a JPEG content type, the exact
	                // Content-Length of frame, a blank line, the bytes, then CRLF CRLF.
	                this.out.write(("--" + boundary + "\r\n" +
	                		  "Content-type: image/jpeg\r\n" +
	                		  "Content-Length: " + this.frame.length + "\r\n" +
	                		  "\r\n").getBytes());
	                this.out.write(this.frame);
	                this.out.write(("\r\n\r\n").getBytes());
	                this.out.flush();
	                
	                if(this.watchdog != null) 
	            		this.watchdog.touch();
	    		}
				
				// Frames published while this part was being written were skipped, because ready
				// was false during that time.
				this.ready = true;				
			}			
		} catch(Exception e){
		}
		
		// disconnect already clears connected and closes everything itself, so this check keeps
		// the close and the termination message from happening twice.
		if (this.connected && this.socket != null) {
			closeResources();
		}			
		
		this.connected = false;
	}
	
	/**
	 * Takes the second whitespace token, which is the request target, and splits the text after
	 * '?' on '&'. Keys are trimmed but values are not, pairs without '=' are dropped, and a later
	 * duplicate key overwrites an earlier one. Example: "GET /?qualitat=alta&x HTTP/1.0" gives
	 * {qualitat=alta}. With fewer than two tokens nextToken throws, and run's catch then ends the
	 * client.
	 */
	private static Properties parseRequest(String aRequest) {
		StringTokenizer st = new StringTokenizer(aRequest);
		String firstToken = st.nextToken();
		String paramString = st.nextToken();
		int question = paramString.indexOf('?');
		Properties params = new Properties();
		if (question >= 0){
			String request = paramString.substring(question + 1);
			StringTokenizer stParams = new StringTokenizer(request,"&");
			String p;
			int iEquals = 0;
			while(stParams.hasMoreTokens()){
				p = stParams.nextToken();
				iEquals = p.indexOf('=');
				if (iEquals >=0){
					params.put(p.substring(0,iEquals).trim(),
					p.substring(iEquals+1));
				}				
			}
		}
		return params;
	}
	
	public final boolean isActive() {
		return (this.socket != null && this.connected);
	}

	/**
	 * Flags and notify are set under the monitor the frame loop waits on, and interrupt also
	 * breaks that wait; the resources are then closed from the caller's thread.
	 */
	public final void disconnect() {
		synchronized(this) {
			this.connected = false;
			this.ready = false;
			notify();
		}	

		interrupt();
		closeResources();
	}
	
	/**
	 * Each resource is nulled only after its close succeeds. The handler message lets
	 * MessageHandler remove this client from the owner's map.
	 */
	final void closeResources() {

		if(this.watchdog != null) {
			this.watchdog.stop();
			this.watchdog = null;
		}
		
		if(this.input != null) {
			try{
				this.input.close();
				this.input = null;
			}catch(Exception e){}
			
		}

		if(this.out != null) {
			try{
				this.out.close();
				this.out = null;
			}catch(Exception e){}
			
		}

		if(this.socket != null) {
			try{
				this.socket.close();
				this.socket = null;
			}catch(Exception e){}
			
		}
		
		if(this.owner.handler != null) {
			this.owner.handler.obtainMessage(MessageHandler.MSG_CLIENT_TERMINATED, Long.valueOf(getId())).sendToTarget();
		}			
	}
	

	
	/**
	 * True while the thread waits for a frame; publishFrame reads it and clears it under this
	 * object's monitor.
	 */
	public Boolean ready;
	public byte[] frame;
	
	private OutputStream out = null;
	private InputStream input = null;
	private String request;
	private byte[] requestBuffer = new byte[200];
	boolean connected = false;	
	private Watchdog watchdog;
	private Socket socket; 
	final MjpegServer owner;
}
