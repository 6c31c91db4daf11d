package ice.net;

import ice.util.Defs;

import java.io.Serializable;
import java.util.Locale;

/**
 *
 * provides information for cases when connection is made through some kind of intermediary
 * (when only DNS name is available for connection, not IP or such).
 *
 */
public abstract class Indirect extends ConnectionRoute implements Serializable {

    /**
     * The interval is in milliseconds: 30 * 60 * 1000 = 1,800,000, which is 30 minutes.
     */
    private static final long DEFAULT_RETRY_INTERVAL = 30 * 60 * 1000;

    private String host;

    private int port;

    // an array, since a plain Object would stop the route from being serialized
    private Object lock = new Object[0];

    private long timestamp;

    /**
     * The default is cast to int to match sysPropertyInt. The result is stored as a long so that
     * multiplying by failedCounter is done in long arithmetic.
     */
    private static long retryInterval =
        Defs.sysPropertyInt("ice.net.indirectRetryInterval",
                            (int)DEFAULT_RETRY_INTERVAL);

    private int failedCounter = 0;


    /**
     * Creates a new instance of proxy information.
     *
     * @param host   proxy server host.
     * @param port   proxy port used to connect to proxy server.
     * @throws IllegalArgumentException in cases when host is null or empty or port is not in the [0-65535] set.
     */
    protected Indirect(String host, int port) throws IllegalArgumentException {
        checkHost(host);
        checkPort(port);

        // The host is trimmed and lower-cased once here, so equals compares hosts without regard
        // to case or surrounding spaces.
        this.host = host.trim().toLowerCase(Locale.ENGLISH);
        this.port = port;
    }

    /**
     * Checks for equality of two objects.
     * @param object other object for comparison.
     * @return <code>true</code> if both objects are equal, <code>false</code> otherwise.
     */
    public boolean equals(Object object) {
        if(object instanceof Indirect) {
            return super.equals(object) && host.equals(((Indirect)object).getHost())
                    && port == ((Indirect)object).getPort();
        }
        return false;
    }

    /**
     * Returns host information from proxy information object.
     * @return host information from proxy information object.
     */
    public final String getHost() {
        return host;
    }

    /**
     * Returns port information from proxy information object.
     * @return port information from proxy information object.
     */
    public final int getPort() {
        return port;
    }

    /**
     * Returns an integer, indicates the status. A broken route becomes
     * operable again once its retry interval has passed.
     * @return status
     */
    public final int getStatus() {
        // under the lock of setStatus, so a route marked broken meanwhile is not written back as operable
        synchronized(lock) {
            int _status = super.getStatus();

            if(_status == KNOWN_BAD) {
                // The wait grows with each failure, because failedCounter is only ever
                // incremented. For example, after 2 failures a broken route stays broken until 60
                // minutes after the last failure.
                if(timestamp < System.currentTimeMillis()
                        - failedCounter * retryInterval) {
                    _status = UNTESTED;
                    // The recovered status is written back, so the next call does not repeat the time
                    // check.
                    super.setStatus(UNTESTED);
                }
            }

            return _status;
        }
    }

    /**
     * Sets the status.
     * @param status the new status.
     */
    public final void setStatus(int status) {
        checkStatus(status);

        // The status, the counter and the timestamp are updated together under one lock so that
        // getStatus sees a consistent failure time.
        synchronized(lock) {
            super.setStatus(status);
            if(status == KNOWN_BAD) {
                // Only a transition to KNOWN_BAD counts as a failure. Setting other statuses
                // leaves the counter and timestamp unchanged.
                failedCounter++;
                timestamp = System.currentTimeMillis();
            }
        }
    }

    /**
     * Checks the host and throws <code>IllegalArgumentException</code>.
     *
     * @param host      The name or IP address of the proxy server.
     * @throws IllegalArgumentException if <code>host</code> is <code>null</code> or empty.
     */
    protected final void checkHost(String host) throws IllegalArgumentException {
        // -- check that host is not null
        if(host == null) {
            throw new IllegalArgumentException("host is null");
        }
        
        // -- check that host is not empty
        if(host.trim().length() == 0) {
            // The host is trimmed before the check, so a host made only of whitespace is rejected
            // as empty.
            throw new IllegalArgumentException("host is empty");
        }
    }

    /**
     * Checks the port and throws <code>IllegalArgumentException</code>.
     *
     * @param port       The port on which proxy incoming connections
     * @throws IllegalArgumentException if port is not in the interval where valid ports are.
     */
    protected final void checkPort(int port) throws IllegalArgumentException {
        // -- check that port is in the interval where valid ports are
        if(port < 0 || port > 65535) {
            throw new IllegalArgumentException("invalid port: " + port);
        }
    }
}
