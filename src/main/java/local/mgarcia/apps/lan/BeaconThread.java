package local.mgarcia.apps.lan;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Fil que respon als sondejos: rep la clau de petició d'un client i li retorna la clau de resposta
 * connectant-se al mateix port del client.
 * 
 */
final class BeaconThread extends Thread {
  final BeaconSession session;

  /**
   * Socket servidor.
   */
  private ServerSocket serverSocket = null;
  private Socket client = null;
  /**
   * Volatile because stopSending writes it from another thread while run polls it.
   */
  volatile boolean running = true;

  /**
   * Constructor expert.
   * 
   * @param session
   *          Sessió.
   * @param expert
   *          No s'utilitza.
   */
  BeaconThread(BeaconSession session, byte expert) {
    this.session = session;
  }

  @Override
  public final void run() {
    // A probe is a single read of at most 1024 bytes. A key that is longer, or that arrives split
    // over two reads, never matches.
    byte[] buffer = new byte[1024];

    try {
      // Listens on the same port it later connects back to on the client.
      this.serverSocket = new ServerSocket(this.session.port);
      while (this.running) {
        try {
          // esperar un sondeig
          this.client = this.serverSocket.accept();
          InputStream input = this.client.getInputStream();
          int len = input.read(buffer);
          // A probe from this host's own address gets no answer, so a device running both sides
          // does not answer itself.
          InetAddress remote = this.client.getInetAddress();

          // petició vàlida d'un altre host?
          if (len > 0 && !remote.getHostAddress().equals(this.session.localIp)
              && new String(buffer, 0, len).equals(this.session.requestKey)) {
            Socket reply = new Socket();
            try {
              // The reply goes to the client's address on session.port, not to its source port.
              // The connect waits at most 5 s.
              reply.connect(new InetSocketAddress(remote, this.session.port), 5000);
              OutputStream output = reply.getOutputStream();
              output.write(this.session.responseKey.getBytes());
              output.flush();
            } finally {
              // Closed even when the connect or write fails, so a failed reply still releases its
              // socket.
              reply.close();
            }
            // Counted and reported only after the key is written. A failed reply goes to the catch
            // and skips both.
            this.session.sentCount++;
            // This posts message 0 to the session's handler, which handles it on its own thread.
            this.session.handler.obtainMessage(0).sendToTarget();
          }
        } catch (Exception ex) {
          ; // s'ignora l'error
        }
        // Each probe's socket is closed before the next accept, whatever happened.
        closeClient();
      }
    } catch (Exception e) {
      ; // s'ignora l'error
    }
    // Both sockets are closed on the way out, including when the port could not be opened.
    closeAll();
  }

  /**
   * Aturar el servei.
   */
  public final void stopSending() {
    // Clearing the flag and then closing the server socket makes a blocked accept throw, which
    // ends the loop. The interrupt alone does not unblock ServerSocket.accept.
    this.running = false;
    interrupt();
    closeAll();
  }

  private void closeClient() {
    try {
      if (this.client != null) {
        this.client.close();
        this.client = null;
      }
    } catch (Exception ex) {
      ; // s'ignora l'error
    }
  }

  /**
   * Tancar el socket servidor i el del client.
   */
  private void closeAll() {
    try {
      if (this.serverSocket != null) {
        this.serverSocket.close();
        this.serverSocket = null;
      }
    } catch (Exception ex) {
      ; // s'ignora l'error
    }
    closeClient();
  }
}
