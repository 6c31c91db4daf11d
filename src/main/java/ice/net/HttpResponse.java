package ice.net;

import java.net.ProtocolException;

/**
 * An HTTP response: its status line, header fields and entity body.
 */
public class HttpResponse extends HttpMessage {

    private String statusLine;
    /**
     * Stays -1 when the status line has no number in its second place.
     */
    private int statusCode = -1;
    private String reasonPhrase;
    private long responseTime;

    /**
     * @param statusLine the status line, e.g. "HTTP/1.1 200 OK"
     */
    public HttpResponse(String statusLine) {
        this.statusLine = statusLine;
        // At most three parts, so the reason phrase keeps its spaces: "HTTP/1.1 404 Not Found"
        // gives "HTTP/1.1", "404" and "Not Found".
        String[] _parts = statusLine.trim().split(" +", 3);
        try {
            // A missing second part or a part that is not a number both throw RuntimeExceptions,
            // so "" gives the code -1.
            statusCode = Integer.parseInt(_parts[1]);
        } catch (RuntimeException e) {
            // not a status line: the code stays -1
        }
        // An empty reason phrase when the status line ends after the code.
        reasonPhrase = _parts.length > 2 ? _parts[2] : "";
    }

    /**
     * Copies the response of any HttpURLConnection: its status line is header
     * field 0, its header fields follow from 1.
     *
     * @param httpUrlConnection a connection that has its response
     * @return the response
     * @throws ProtocolException when the connection has no status line
     */
    public static HttpResponse createHttpResponse(java.net.HttpURLConnection httpUrlConnection)
        throws ProtocolException {
        String _statusLine = httpUrlConnection.getHeaderField(0);
        // java.net.HttpURLConnection gives the status line as field 0 with a null key; a key there
        // means field 0 is a header field, not a status line.
        if (_statusLine == null || httpUrlConnection.getHeaderFieldKey(0) != null) {
            throw new ProtocolException("no status line: " + httpUrlConnection.getURL());
        }
        HttpResponse _response = new HttpResponse(_statusLine);
        String _value;
        // Stops at the first index with no value.
        for (int i = 1; (_value = httpUrlConnection.getHeaderField(i)) != null; i++) {
            _response.putHeader(httpUrlConnection.getHeaderFieldKey(i), _value);
        }
        return _response;
    }

    /** @return the status line */
    public String getStartLine() {
        return statusLine;
    }

    /** @return the status code, or -1 when the status line has none */
    public int getStatusCode() {
        return statusCode;
    }

    /** @return the reason phrase of the status line */
    public String getReasonPhrase() {
        return reasonPhrase;
    }

    /** @return when the response arrived, in milliseconds since the epoch */
    public long getResponseTime() {
        return responseTime;
    }

    /** @param responseTime when the response arrived, in milliseconds since the epoch */
    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }
}
