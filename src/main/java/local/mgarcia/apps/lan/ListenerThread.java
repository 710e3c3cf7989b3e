package local.mgarcia.apps.lan;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Fil receptor de resposta d'un host.
 * 
 */
final class ListenerThread extends Thread {
  final DiscoveryClient controller;

  /**
   * Socket servidor.
   */
  private ServerSocket serverSocket = null;
  private Socket client = null;
  private InputStream input = null;
  boolean running = true;

  /**
   * Constructor bàsic de servidor.
   */
  private ListenerThread(DiscoveryClient parent) {
    this.controller = parent;
  }

  /**
   * Constructor expert de servidor.
   * 
   * @param parent
   *          Controlador.
   * @param expert
   *          No s'utilitza.
   */
  ListenerThread(DiscoveryClient parent, byte expert) {
    this(parent);
  }

  @Override
  public final void run() {
    byte[] buffer = new byte[1024];

    try {
      // Listens on the same port the probes connect to, so peers reply to this node's server
      // socket.
      this.serverSocket = new ServerSocket(this.controller.port);
      while (this.running) {
        try {
          // tancar la connexió anterior abans d'esperar la següent
          if (this.client != null) {
            this.client.close();
          }
          // esperar connexió
          this.client = this.serverSocket.accept();
          this.input = this.client.getInputStream();

          // obtenir el missatge
          int len = this.input.read(buffer);
          InetSocketAddress remoteSocketAddress = (InetSocketAddress) this.client
              .getRemoteSocketAddress();
          String remoteString = remoteSocketAddress.getAddress()
              .getHostAddress();

          // no és local?
          if (!remoteString.equals(this.controller.localIp)) {
            // comparar si és igual al missatge tipus
            byte[] message = new byte[len];
            System.arraycopy(buffer, 0, message, 0, len);

            // missatge vàlid?
            if ((new String(message)).equals(this.controller.responseKey)) {
              // posar la IP trobada a la llista
              this.controller.handler
                  .obtainMessage(1,
                    remoteSocketAddress.getAddress().getHostAddress())
                  .sendToTarget();
              // avisar que ha acabat
              this.running = false;
              // avisar a la resta que ha acabat
              this.controller.found = true;
            }
          }
        } catch (Exception ex) {
          ; // s'ignora l'error
        }
      }
    } catch (Exception e) {
      ; // s'ignora l'error
    }

    // tancar el Streams i el socket
    closeAll();

    // avisar que no ha trobat res en aquest fil
    if (!this.controller.found) {
      this.controller.handler
          .obtainMessage(2).sendToTarget();
    }
  }

  /**
   * Aturar el servei.
   */
  public final void stopListening() {
    this.running = false;
    interrupt();
    closeAll();
  }

  /**
   * Tancar tots els streams i sockets.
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
    try {
      if (this.client != null) {
        this.client.close();
        this.client = null;
      }
    } catch (Exception ex) {
      ; // s'ignora l'error
    }
    try {
      if (this.input != null) {
        this.input.close();
        this.input = null;
      }
    } catch (Exception ex) {
      ; // s'ignora l'error
    }
  }
}
