package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The socket a {@link Connection} reads from and writes to.
 *
 * @see HttpURLConnectionCallback
 */
public class SimpleSocket {

    private Socket socket;

    /**
     * @param socket the connected socket
     */
    public SimpleSocket(Socket socket) {
        this.socket = socket;
    }

    /** @return the stream the response is read from */
    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    /** @return the stream the request is written to */
    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    /** Closes the socket. */
    public void close() throws IOException {
        socket.close();
    }
}
