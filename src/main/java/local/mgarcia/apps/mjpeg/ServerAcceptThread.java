/*
 * Listens on server.port and hands each accepted connection to a new ClientThread, closing
 * connections once server.clientCount reaches server.clientLimit. Opening the socket sets running
 * and resets clientCount to 0; a failed open leaves running false, so the accept loop is skipped.
 * When set, server.handler gets a MessageHandler code for a successful open, a failed open and
 * each accepted client. shutdown, called from another thread, clears running and closes the
 * sockets, which ends a blocked accept.
 */
package local.mgarcia.apps.mjpeg;

import java.net.ServerSocket;
import java.net.Socket;

class ServerAcceptThread extends Thread {

    private Socket clientSocket;
    private ServerSocket serverSocket;
    /**
     * Volatile so a shutdown from another thread is seen by the accept loop.
     */
    private volatile Boolean running;
    final MjpegServer server;

    ServerAcceptThread(MjpegServer mjpegServer) {
        super();
        
        clientSocket = null;
        running = false;
        server = mjpegServer;
    }

    @Override
    public void run() {

        setName(ServerAcceptThread.class.getName());
        try {
            serverSocket = new ServerSocket(server.port);
            running = true;
            if (server.handler != null) {
                server.handler.obtainMessage(MessageHandler.MSG_DECODER_START).sendToTarget();
            }
            server.clientCount = Integer.valueOf(0);
        }
        catch (Exception e) {
            if (server.handler != null) {
                server.handler.obtainMessage(MessageHandler.MSG_DECODER_FULLSCREEN).sendToTarget();
            }
        }
        // An accept failure clears clientSocket, so a socket already handed to a client is not
        // seen again.
        while (running) {
            try {
                clientSocket = serverSocket.accept();
            }
            catch (Exception e) {
                clientSocket = null;
            }

            if (clientSocket != null) {
                // With clientLimit 2 and clientCount 2, a third connection is closed at once and
                // gets no ClientThread.
                if (server.clientCount.intValue() < server.clientLimit) {

                    if (server.handler != null) {
                        server.handler.obtainMessage(MessageHandler.MSG_DECODER_STOP).sendToTarget();
                    }

                    Socket s = clientSocket;
                    synchronized(server.clientCount) {
                        server.clientCount = Integer.valueOf(server.clientCount.intValue() + 1);
                    }
                    ClientThread t = new ClientThread(server, s);
                    t.start();
                    // The client is registered under its thread's id.
                    server.clients.put(Long.valueOf(t.getId()), t);
                }
                else {
                    try {
                        clientSocket.close();
                        clientSocket = null;
                    }
                    catch(Exception e) {}
                }
            }
        }
        closeSockets();
    }

    public final void shutdown() {

        running = false;
        // Interrupting does not unblock ServerSocket.accept; closing the socket makes accept
        // throw, and the loop then sees running false.
        interrupt();
        closeSockets();
    }

    public final boolean isListening() {

        // True only while a server socket exists and is open: false before run opens it, after a
        // failed open and after closeSockets.
        return (serverSocket == null || serverSocket.isClosed()) == false;
    }

    private void closeSockets() {
        if (clientSocket != null) {
            try {
                clientSocket.close();
                clientSocket = null;
            }
            catch(Exception ex) {}
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
                serverSocket = null;
            }
            catch(Exception ex) {}
        }
    }

}
