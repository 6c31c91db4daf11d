package ice.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * Opens the sockets of HTTP connections and keeps finished persistent
 * connections for the next request to the same host and port, as
 * {@link ConnectionManagerSettings} describes.
 */
public class ConnectionManager {

    /**
     * Used only when no session is given; then every setting is read from here.
     */
    private ConnectionManagerSettings settings;
    /**
     * When set, its fields are read on every call instead of the settings, so changes to the
     * session take effect at once.
     */
    private HttpSession session;

    /** Idle persistent connections, the most recently finished last. */
    private Vector idleConnections = new Vector();

    /**
     * @param settings the settings of this manager
     */
    public ConnectionManager(ConnectionManagerSettings settings) {
        this.settings = settings;
    }

    /**
     * The session's fields are read when asked, since the session makes its
     * manager before its own constructor has run.
     *
     * @param session the session whose settings this manager follows
     */
    public ConnectionManager(HttpSession session) {
        // The settings stay null, so every getter goes to the session.
        this.session = session;
    }

    /**
     * @param maxPersistentConnections a number of connections
     * @throws IllegalArgumentException if it is negative
     */
    public static void checkMaxPersistentConnections(int maxPersistentConnections)
        throws IllegalArgumentException {
        // Zero is allowed and means no idle connection is ever kept, since release then always
        // closes.
        if (maxPersistentConnections < 0) {
            throw new IllegalArgumentException("invalid maxPersistentConnections: " + maxPersistentConnections);
        }
    }

    /**
     * @param persistentConnectionTimeout a number of seconds
     * @throws IllegalArgumentException if it is negative
     */
    public static void checkPersistentConnectionTimeout(int persistentConnectionTimeout)
        throws IllegalArgumentException {
        // The value is in seconds; getConnection multiplies it by 1000.
        if (persistentConnectionTimeout < 0) {
            throw new IllegalArgumentException("invalid persistentConnectionTimeout: " + persistentConnectionTimeout);
        }
    }

    /**
     * @param readBufferSize a number of bytes
     * @throws IllegalArgumentException if it is less than 1
     */
    public static void checkReadBufferSize(int readBufferSize)
        throws IllegalArgumentException {
        // The size becomes each HttpConnection's read buffer; a zero-length buffer would make
        // every read give nothing, and readLine would take that as a closed connection.
        if (readBufferSize < 1) {
            throw new IllegalArgumentException("invalid readBufferSize: " + readBufferSize);
        }
    }

    /**
     * @param soTimeout a number of milliseconds, 0 for none
     * @throws IllegalArgumentException if it is negative
     */
    public static void checkSoTimeout(int soTimeout)
        throws IllegalArgumentException {
        // As with Socket.setSoTimeout, 0 means reads wait without limit.
        if (soTimeout < 0) {
            throw new IllegalArgumentException("invalid soTimeout: " + soTimeout);
        }
    }

    /** @return the SO timeout of the sockets this manager opens, in milliseconds */
    public int getSoTimeout() {
        return session == null ? settings.getSoTimeout() : session.soTimeout;
    }

    /** @return whether the sockets this manager opens use Nagle's algorithm */
    public boolean isNagleEnabled() {
        return session == null ? settings.isNagleEnabled() : session.enableNagle;
    }

    boolean arePersistentConnectionsEnabled() {
        return session == null ? settings.arePersistentConnectionsEnabled() : session.isPersistent;
    }

    int getReadBufferSize() {
        return session == null ? settings.getReadBufferSize() : session.readBufferSize;
    }

    /**
     * Opens a socket with the SO timeout and Nagle setting of this manager.
     *
     * @param host the address to connect to
     * @param port the port to connect to
     * @return the connected socket
     */
    protected Socket createSocket(InetAddress host, int port) throws IOException {
        Socket _socket = new Socket(host, port);
        _socket.setSoTimeout(getSoTimeout());
        // TCP_NODELAY is the inverse of Nagle's algorithm: enabling Nagle means turning no-delay
        // off.
        _socket.setTcpNoDelay(!isNagleEnabled());
        return _socket;
    }

    /**
     * Gives an idle connection to the host and port, or a new one. A new
     * connection that does not await its socket gets one from createSocket.
     */
    HttpConnection getConnection(String host, int port, boolean reuse, boolean awaitSocket)
        throws IOException {
        if (reuse) {
            synchronized (idleConnections) {
                // Connections idle since before this moment are too old; with a timeout of 30 s at
                // 100000 ms this is 70000. The 1000L keeps the product in long arithmetic.
                long _oldest = System.currentTimeMillis()
                    - (session == null ? settings.getPersistentConnectionTimeout() : session.persistentConnectionTimeout) * 1000L;
                // Walking from the newest end reuses the most recently finished match first, and
                // removing index i leaves the indexes still to visit unchanged.
                for (int i = idleConnections.size() - 1; i >= 0; i--) {
                    HttpConnection _connection = (HttpConnection)idleConnections.elementAt(i);
                    // Stale connections met on the way are closed, whatever their host.
                    if (_connection.idleSince < _oldest) {
                        idleConnections.removeElementAt(i);
                        _connection.disconnect();
                    } else if (_connection.host.equalsIgnoreCase(host) && _connection.port == port) {
                        idleConnections.removeElementAt(i);
                        // Marks the connection so that exchange may retry a failed request on a
                        // new one.
                        _connection.reused = true;
                        return _connection;
                    }
                }
            }
        }
        HttpConnection _connection = new HttpConnection(this, host, port);
        // A connection awaiting its socket is returned without one; the caller must call setSocket
        // before using it.
        if (!awaitSocket) {
            _connection.setSocket(new SimpleSocket(createSocket(InetAddress.getByName(host), port)));
        }
        return _connection;
    }

    /**
     * Keeps a finished persistent connection for reuse, or closes it when
     * persistent connections are off or maxPersistentConnections are kept.
     */
    void release(HttpConnection connection) throws IOException {
        synchronized (idleConnections) {
            // The size test and the add happen under one lock, so the pool never grows beyond the
            // limit.
            if (arePersistentConnectionsEnabled() && idleConnections.size()
                < (session == null ? settings.getMaxPersistentConnections() : session.maxInstances)) {
                // The time compared against the idle timeout in getConnection.
                connection.idleSince = System.currentTimeMillis();
                idleConnections.addElement(connection);
                return;
            }
        }
        // Anything not kept is closed.
        connection.disconnect();
    }
}
