package ice.net;

import java.net.InetAddress;

/**
 * Callback used by {@link ice.net.HttpURLConnection HttpURLConnection} to
 * create a {@link ice.net.SimpleSocket SimpleSocket} for the
 * {@link ice.net.HttpURLConnection HttpURLConnection} to read from and write
 * to.
 *
 *
 * @see ice.net.HttpURLConnection HttpURLConnection
 * @see ice.net.SimpleSocket SimpleSocket
 *
 */
public interface HttpURLConnectionCallback {


    /**
     * Creates a {@link ice.net.SimpleSocket SimpleSocket} in order to connect
     * to the specified address and port.
     *
     * @param address the address to which the returned
     *      {@link ice.net.SimpleSocket SimpleSocket} connects
     * @param port the port to connect to
     *
     * @return a {@link ice.net.SimpleSocket SimpleSocket}
     */
    SimpleSocket createSimpleSocket(InetAddress address, int port);

    /**
     * When an {@link java.net.UnknownHostException} is thrown while attempting
     * to connect to a host, {@link ice.net.HttpURLConnection HttpURLConnection}
     * calls this method to determine whether another connection should be made
     * using the host's IP address.
     *
     * @return true if another connection should be made; false otherwise.
     */
    boolean useIp();
}
