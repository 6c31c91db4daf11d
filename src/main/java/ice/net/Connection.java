/*
 * Declares what a connection offers its users: reading bytes, closing or disconnecting, giving out
 * its streams, and reporting whether it awaits a socket before accepting one.
 */
package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Connection {
    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;

    void disconnect() throws IOException;

    InputStream getInputStream(HttpURLConnection connection) throws IOException;

    OutputStream getOutputStream();

    boolean awaitingSocketCreation();

    void setSocket(SimpleSocket socket) throws IOException;

}
