package ice.net;

import java.util.EventListener;

/**
 * <p>Interface to receive notifications from an
 * {@link HttpURLConnection} instances as it processes data.</p>
 *
 * <p>Typically, you create an implementation of this interface, then attach it
 * to an {@link HttpURLConnection} instance. You receive notifications
 * of an HTTP request and response.</p>
 *
 * @see HttpURLConnection#addHttpURLConnectionListener
 * @see HttpURLConnection#removeHttpURLConnectionListener
 */
public interface HttpURLConnectionListener extends EventListener {
    /**
     * <p>Notifies an {@link HttpURLConnection} instance has
     * encountered an HTTP request and response.</p>
     *
     * @param evt information about the HTTP request and response.
     *
     * @see ice.net.HttpURLConnectionEvent
     */
    public void onHttpURLConnectionEvent(HttpURLConnectionEvent evt);
}
