package ice.net;

import java.io.Serializable;
import java.net.URL;
import java.util.EventObject;

/**
 * <p>Notifies an {@link HttpURLConnectionListener} that a an HTTP request
 * is about to be sent to the host and an HTTP response has been received.</p>
 *
 * @see ice.net.HttpURLConnectionListener
 */
public class HttpURLConnectionEvent
    extends EventObject
    implements Serializable {

    /** An HTTP request is prepared for transmission. */
    public static final int REQUEST_PREPARED  = 1; // Before being sent.
    /** An HTTP request has been sent. */
    public static final int REQUEST_SENT      = 2; // After being sent.
    /** An HTTP response has been receieved. */
    public static final int RESPONSE_RECEIVED = 3; // After response received.


    /** Used by decendents to block further processing. */
    protected boolean consumed;


    /** @serial */
    private HttpRequest request;
    /** @serial */
    private HttpResponse response;
    /** @serial*/
    private int eventType;


    /**
     * Constructs an <code>HttpURLConnectionEvent</code> object initialized to
     * the specified source and type.
     *
     * @param source the source of the event
     * @param eventType an integer representing the type of
     *        event which occurred
     * @param request the <code>HttpRequest</code> associated with this
     *        <code>HttpURLConnectionEvent</code>
     *
     * @throws IllegalArgumentException if the <code>eventType</code> is unknown
     *         or <code>request</code> is <code>null</code>
     *
     * @see ice.net.HttpURLConnectionEvent#REQUEST_PREPARED
     * @see ice.net.HttpURLConnectionEvent#REQUEST_SENT
     * @see ice.net.HttpURLConnectionEvent#RESPONSE_RECEIVED
     */
    public HttpURLConnectionEvent(Object source, int eventType, HttpRequest request)
        throws IllegalArgumentException {
        // Delegates with a null response, which is the expected shape for the two request events.
        this(source, eventType, request, null);
    }

    /**
     * Constructs an <code>HttpURLConnectionEvent</code> object initialized to
     * the specified source and type.
     *
     * @param source the source of the event
     * @param eventType an integer representing the type of
     *        event which occurred
     * @param request the <code>HttpRequest</code> associated with this
     *        <code>HttpURLConnectionEvent</code>
     * @param response the <code>HttpResponse</code> associated with this
     *        <code>HttpURLConnectionEvent</code>
     *
     * @throws IllegalArgumentException if the <code>eventType</code> is unknown
     *         or <code>request</code> is <code>null</code>
     *
     * @see ice.net.HttpURLConnectionEvent#REQUEST_PREPARED
     * @see ice.net.HttpURLConnectionEvent#REQUEST_SENT
     * @see ice.net.HttpURLConnectionEvent#RESPONSE_RECEIVED
     */
    public HttpURLConnectionEvent(Object source, int eventType,
                                  HttpRequest request, HttpResponse response)
        throws IllegalArgumentException {
        super(source);

        // Only the three declared event types are accepted, so listeners can switch on
        // getEventType without a default branch.
        if (eventType != REQUEST_PREPARED
            && eventType != REQUEST_SENT
            && eventType != RESPONSE_RECEIVED) {

            throw new IllegalArgumentException("unknown evenType: " + eventType);
        }

        // The request is required for every event type, but the response may be null.
        if (request == null) {
            throw new IllegalArgumentException("request is null");
        }

        this.eventType = eventType;
        this.request = request;
        this.response = response;
    }

    /**
     * Consumes this event to block further processing by other listeners or
     * {@link HttpURLConnection}.
     *
     * @see #isConsumed
     */
    public void consume() {
        // Once set, the flag is never cleared by this class, so a consumed event stays consumed
        // for every later listener.
        consumed = true;
    }

    /**
     * Gets an integer representing the type of event which occurred.
     *
     * @return type of events which can occur.
     *
     * @see ice.net.HttpURLConnectionEvent#REQUEST_PREPARED
     * @see ice.net.HttpURLConnectionEvent#REQUEST_SENT
     * @see ice.net.HttpURLConnectionEvent#RESPONSE_RECEIVED
     */
    public int getEventType() {
        return eventType;
    }

    /**
     * <p>Returns an <code>HttpRequest</code> object.</p>
     *
     * @return an <code>HttpRequest</code> object.
     */
    public HttpRequest getRequest() {
        return request;
    }

    /**
     * <p>Returns an <code>HttpResponse</code> object if one is available,
     * otherwise <code>null</code>.</p>
     *
     * @return an <code>HttpResponse</code> if available,
     * otherwise <code>null</code>
     */
    public HttpResponse getResponse() {
        return response;
    }

    /**
     * <p>Returns the URL of the request that generated this event, or
     * <code>null</code> if the source is not an {@link HttpURLConnection}.</p>
     *
     * @return the URL of the request.
     */
    public URL getURL() {
        URL _url = null;

        // source is the field inherited from EventObject. Only an HttpURLConnection source can
        // supply a URL; any other source yields null.
        if (source instanceof HttpURLConnection) {
            _url = ((HttpURLConnection)source).getURL();
        }

        return _url;
    }

    /**
     * Does this event assume exclusive rights of processing?
     *
     * @return true if this event has exclusive rights of processing.
     *
     * @see #consume
     */
    public boolean isConsumed() {
        return consumed;
    }

}
