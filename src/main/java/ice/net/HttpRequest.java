package ice.net;

/**
 * An HTTP request, as an {@link HttpURLConnection} sends it.
 */
public class HttpRequest extends HttpMessage {

    private String method;
    private String requestUri;
    private String httpVersion;
    /**
     * Zero until setRequestTime; exchange sets it again before each write of the request.
     */
    private long requestTime;

    /**
     * @param method the method, e.g. GET
     * @param requestUri the path and query that is requested
     * @param httpVersion "HTTP/1.0" or "HTTP/1.1"
     */
    public HttpRequest(String method, String requestUri, String httpVersion) {
        this.method = method;
        this.requestUri = requestUri;
        this.httpVersion = httpVersion;
    }

    /** @return the request line */
    public String getStartLine() {
        // E.g. "GET /a?b=1 HTTP/1.1".
        return method + " " + requestUri + " " + httpVersion;
    }

    /** @return when the request was sent, in milliseconds since the epoch */
    public long getRequestTime() {
        return requestTime;
    }

    /** @param requestTime when the request was sent, in milliseconds since the epoch */
    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }
}
