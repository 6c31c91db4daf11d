package ice.net;

import ice.util.Emulation;
import ice.util.alg.Listeners;
import ice.util.net.HeaderMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * The HTTP/1.1 client: sends its request through a {@link Connection} of the
 * settings' {@link ConnectionManager} and reads the response, following
 * redirects and answering authentication challenges as the settings say,
 * and answering fresh responses from the settings' {@link CacheManager}.
 */
public class HttpURLConnection extends java.net.HttpURLConnection implements CacheCallback {

    /** The date format of HTTP header fields, in GMT. */
    public static final DateFormat RFC_1123_DATE_FORMAT =
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

    static {
        // HTTP dates are in GMT; without this the format would use the default time zone.
        RFC_1123_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Redirects past this number are not followed; that redirect response becomes the result.
     */
    private static final int MAX_REDIRECTS = 20;

    private HttpURLConnectionSettings settings;
    /**
     * Read by fire either as one listener or as an Object[] whose first null entry ends the list.
     */
    private Object httpURLConnectionListenerSet;
    private HttpURLConnectionCallback httpURLConnectionCallback;
    private HttpRequest request;
    private HttpResponse response;
    private Connection connection;
    private InputStream inputStream;
    private ByteArrayOutputStream outputStream;

    /**
     * @param url the URL to request, with new default settings
     */
    public HttpURLConnection(URL url) {
        // Each connection made this way gets its own default settings.
        this(url, new HttpURLConnectionSettings());
    }

    /**
     * @param url the URL to request
     * @param settings the settings of this connection
     */
    public HttpURLConnection(URL url, HttpURLConnectionSettings settings) {
        super(url);
        this.settings = settings;
    }

    /**
     * Replaces the Accept-Language field with the locales in order, e.g.
     * [fr_CA, fr] gives "fr-CA, fr".
     *
     * @param headers the header fields to change
     * @param acceptLanguageList the locales
     */
    public static void updateAcceptLanguage(HeaderMap headers, Vector acceptLanguageList) {
        StringBuffer _value = new StringBuffer();
        for (int i = 0; i < acceptLanguageList.size(); i++) {
            Locale _locale = (Locale)acceptLanguageList.elementAt(i);
            _value.append(i == 0 ? "" : ", ").append(_locale.getLanguage());
            if (_locale.getCountry().length() > 0) {
                _value.append('-').append(_locale.getCountry());
            }
        }
        // Every earlier Accept-Language field goes; an empty list leaves none.
        headers.removeHeaders("Accept-Language");
        if (_value.length() > 0) {
            headers.putHeader("Accept-Language", _value.toString());
        }
    }

    /**
     * @param listener told before a request is written, after it is sent,
     * and when its response has arrived
     */
    public synchronized void addHttpURLConnectionListener(HttpURLConnectionListener listener) {
        // Null listeners are ignored.
        if (listener != null) {
            httpURLConnectionListenerSet = Listeners.add(httpURLConnectionListenerSet, listener);
        }
    }

    /** @param listener a listener added before */
    public synchronized void removeHttpURLConnectionListener(HttpURLConnectionListener listener) {
        httpURLConnectionListenerSet = Listeners.remove(httpURLConnectionListenerSet, listener);
    }

    /**
     * @param callback makes the sockets of this connection; <code>null</code>
     * leaves that to the ConnectionManager
     */
    public void setHttpURLConnectionCallback(HttpURLConnectionCallback callback) {
        httpURLConnectionCallback = callback;
    }

    /** @return the request last sent, or <code>null</code> */
    public HttpRequest getRequest() {
        return request;
    }

    /** @return the response last received, or <code>null</code> */
    public HttpResponse getResponse() {
        return response;
    }

    HttpURLConnectionSettings getSettings() {
        return settings;
    }

    /**
     * Sends the request and reads the response headers, or takes a fresh
     * response from the cache.
     */
    public void connect() throws IOException {
        // The request runs once; later calls keep the first response.
        if (connected) {
            return;
        }
        CacheManager _cacheManager = settings.getCacheManager();
        // The cache is asked only for GET, and only a fresh object answers; anything else goes to
        // the network.
        if (_cacheManager != null && _cacheManager.isCacheOn() && "GET".equals(method)) {
            CachedObject _cachedObject = _cacheManager.getCachedObject(url, this);
            if (_cachedObject != null && _cachedObject.isFresh()) {
                // Only the status line is copied, so a cached answer has no header fields here.
                response = new HttpResponse(_cachedObject.getResponse().getStartLine());
                inputStream = _cacheManager.getCachedContent(url, this);
                connected = true;
                return;
            }
        }

        AuthenticationManager _authenticationManager = settings.getAuthenticationManager();
        // Credentials already known for the URL go with the first request, before any challenge.
        Authentication _authentication =
            _authenticationManager == null ? null : _authenticationManager.applyAuthentication(url, this);
        int _redirects = 0;
        int _tries = 0;
        // The loop ends when a listener consumes RESPONSE_RECEIVED.
        while (exchange(_authentication)) {
            int _code = response.getStatusCode();
            String _location = getHeaderField("Location");
            if ((_code == HTTP_UNAUTHORIZED || _code == HTTP_PROXY_AUTH) && _authenticationManager != null) {
                // A finished authentication that still gets 401 or 407 is removed as bad; one
                // still in progress, such as the first NTLM step, is not counted.
                if (_authentication != null && !_authentication.inProgress()) {
                    _authenticationManager.removeBadAuthentication(_authentication);
                    _tries++;
                }
                // After three rejected authentications no new one is sought, and the challenge
                // response becomes the result.
                Authentication _next = _tries < 3 ? _authenticationManager.extractAuthentication(url, this) : null;
                if (_next == null || _next.giveUp() || _next.getAuthString() == null) {
                    break;
                }
                _authentication = _next;
            } else if ((_code == HTTP_MOVED_PERM || _code == HTTP_MOVED_TEMP || _code == HTTP_SEE_OTHER || _code == 307 || _code == 308)
                       && _location != null && settings.areRedirectsEnabled()
                       && getInstanceFollowRedirects() && _redirects < MAX_REDIRECTS) {
                _redirects++;
                // Location is resolved against the current URL, so relative locations work.
                url = new URL(url, _location);
                // 303 switches to GET and drops the request body; 301, 302, 307 and 308 keep the
                // method and body.
                if (_code == HTTP_SEE_OTHER) {
                    method = "GET";
                    outputStream = null;
                }
                // The new URL gets the credentials known for it, not those of the old one.
                _authentication =
                    _authenticationManager == null ? null : _authenticationManager.applyAuthentication(url, this);
            } else {
                // Only a response below 400 confirms the authentication to the manager.
                if (_authentication != null && _code < 400) {
                    _authentication.setConfirmed(true);
                    _authenticationManager.acknowledgeAuthentication(_authentication);
                }
                break;
            }
            // Reached only when another request follows; reading the old body to its end lets its
            // connection return to the pool.
            drain();
        }
        connected = true;
    }

    /**
     * Sends the request once, on a new connection a second time when a
     * reused one turns out broken.
     *
     * @return <code>false</code> when a listener consumed RESPONSE_RECEIVED
     */
    private boolean exchange(Authentication authentication) throws IOException {
        ConnectionManager _manager = settings.getConnectionManager();
        // Persistence needs both the manager's setting and HTTP/1.1.
        boolean _persistent = _manager.arePersistentConnectionsEnabled()
            && "HTTP/1.1".equals(settings.getHttpVersion());
        String _file = url.getFile();
        // A URL with no path asks for "/".
        request = new HttpRequest(method, _file.length() == 0 ? "/" : _file, settings.getHttpVersion());
        HeaderMap _headers = settings.getRequestHeaders();
        for (int i = 0; i < _headers.getHeaderCount(); i++) {
            request.putHeader(_headers.getFieldName(i), _headers.getFieldValue(i));
        }
        for (Iterator i = getRequestProperties().entrySet().iterator(); i.hasNext();) {
            Map.Entry _property = (Map.Entry)i.next();
            // A request property replaces every setting header of the same name instead of adding
            // to it.
            request.removeHeaders((String)_property.getKey());
            for (Iterator j = ((List)_property.getValue()).iterator(); j.hasNext();) {
                request.putHeader((String)_property.getKey(), (String)j.next());
            }
        }
        // Host carries the port only when the URL names one.
        request.putHeader("Host", url.getPort() == -1 ? url.getHost() : url.getHost() + ":" + url.getPort());
        if (!request.containsHeader("User-Agent")) {
            request.putHeader("User-Agent", Emulation.getEmulatedUserAgent());
        }
        if (authentication != null && authentication.getAuthString() != null) {
            request.putHeader(authentication.isProxyAuth() ? "Proxy-Authorization" : "Authorization",
                              authentication.getAuthString());
        }
        if (!_persistent) {
            // Without persistence the server is asked to close after the response.
            request.putHeader("Connection", "close");
        }
        if (outputStream != null) {
            // The whole body is buffered, so its size is known before sending.
            request.putHeader("Content-Length", String.valueOf(outputStream.size()));
            request.setEntityBody(new HttpMessage.EntityBody(outputStream.toByteArray()));
        }
        // A listener that consumes REQUEST_PREPARED stops the request with an IOException.
        if (fire(new HttpURLConnectionEvent(this, HttpURLConnectionEvent.REQUEST_PREPARED, request))) {
            throw new IOException("request stopped by a listener: " + url);
        }

        int _port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        boolean _retry = settings.shouldRetryBrokenConnections();
        // Only the first attempt may reuse an idle connection; a retry always opens a new one, so
        // there is at most one retry.
        for (boolean _reuse = _persistent; ; _reuse = false) {
            HttpConnection _connection = open(_manager, _port, _reuse);
            connection = _connection;
            // Cleared so parseHeaderLine takes the first line as the status line, and so the catch
            // can tell whether any response arrived.
            response = null;
            try {
                request.setRequestTime(System.currentTimeMillis());
                OutputStream _out = connection.getOutputStream();
                _out.write(request.getBytes());
                _out.flush();
                fire(new HttpURLConnectionEvent(this, HttpURLConnectionEvent.REQUEST_SENT, request));
                inputStream = connection.getInputStream(this);
                break;
            } catch (IOException e) {
                connection.disconnect();
                // Retrying only when nothing was received on a reused connection; any other
                // failure goes to the caller.
                if (!(_retry && _connection.reused && response == null)) {
                    throw e;
                }
            }
        }
        response.setResponseTime(System.currentTimeMillis());
        // False when a listener consumed the event, which ends connect's loop.
        return !fire(new HttpURLConnectionEvent(this, HttpURLConnectionEvent.RESPONSE_RECEIVED, request, response));
    }

    /**
     * Gives a connection with its socket: from the callback when one is set,
     * asking it once more with the bare IP address when the connection throws
     * UnknownHostException and the callback says to use the IP.
     */
    private HttpConnection open(ConnectionManager manager, int port, boolean reuse) throws IOException {
        // The manager leaves the socket out whenever a callback is set, so the callback makes it.
        HttpConnection _connection = manager.getConnection(url.getHost(), port, reuse, httpURLConnectionCallback != null);
        if (_connection.awaitingSocketCreation()) {
            InetAddress _address = InetAddress.getByName(url.getHost());
            try {
                _connection.setSocket(httpURLConnectionCallback.createSimpleSocket(_address, port));
            } catch (UnknownHostException e) {
                if (!httpURLConnectionCallback.useIp()) {
                    throw e;
                }
                // getByAddress with the raw bytes gives an address that carries no host name.
                _connection.setSocket(httpURLConnectionCallback.createSimpleSocket(
                    InetAddress.getByAddress(_address.getAddress()), port));
            }
        }
        return _connection;
    }

    /** @return <code>true</code> when a listener consumed the event */
    private boolean fire(HttpURLConnectionEvent event) {
        Object _set = httpURLConnectionListenerSet;
        // A single listener is wrapped as a one-element array; a consumed event reaches no further
        // listeners.
        Object[] _listeners = _set instanceof Object[] ? (Object[])_set : new Object[] {_set};
        for (int i = 0; i < _listeners.length && _listeners[i] != null && !event.isConsumed(); i++) {
            ((HttpURLConnectionListener)_listeners[i]).onHttpURLConnectionEvent(event);
        }
        return event.isConsumed();
    }

    /** Reads a response body to its end and closes it, so its connection can be reused. */
    private void drain() throws IOException {
        byte[] _bytes = new byte[4096];
        // Read to -1 so close sees the body ended and can release the connection.
        while (inputStream.read(_bytes, 0, _bytes.length) != -1) {
        }
        inputStream.close();
    }

    /**
     * Takes one line of the response: the first is its status line, the
     * others "Name: value".
     */
    public void parseHeaderLine(String line) {
        // The first line of each response becomes its status line.
        if (response == null) {
            response = new HttpResponse(line);
            return;
        }
        int _colon = line.indexOf(':');
        // Lines with no colon, or one at the start, are ignored; repeated names are all kept.
        if (_colon > 0) {
            response.putHeader(line.substring(0, _colon).trim(), line.substring(_colon + 1).trim());
        }
    }

    /** @return the response, connecting first when there is none; an empty one when that fails */
    private HttpResponse readResponse() {
        if (response == null) {
            try {
                connect();
            } catch (IOException e) {
                // A failed connect gives a response with code -1 and no fields, so the header
                // getters return null instead of throwing.
                return new HttpResponse("");
            }
        }
        return response;
    }

    public int getResponseCode() throws IOException {
        if (response == null) {
            connect();
        }
        return response.getStatusCode();
    }

    public String getResponseMessage() throws IOException {
        getResponseCode();
        return response.getReasonPhrase();
    }

    /** @return the last value of the field, its name matched ignoring case, or <code>null</code> */
    public String getHeaderField(String name) {
        String[] _values = readResponse().getFieldValues(name);
        // When a field repeats, the last value wins.
        return _values.length == 0 ? null : _values[_values.length - 1];
    }

    /** @return the name of header field n, from 0, with no entry for the status line */
    public String getHeaderFieldKey(int n) {
        HttpResponse _response = readResponse();
        return n >= 0 && n < _response.getHeaderCount() ? _response.getFieldName(n) : null;
    }

    /** @return the value of header field n, from 0, with no entry for the status line */
    public String getHeaderField(int n) {
        HttpResponse _response = readResponse();
        return n >= 0 && n < _response.getHeaderCount() ? _response.getFieldValue(n) : null;
    }

    /**
     * @return the response body, gunzipped when its Content-Encoding is gzip
     * @throws URLNotFoundException when the server answers 404
     */
    public InputStream getInputStream() throws IOException {
        // A 404 throws here, so its body cannot be read through this method.
        if (getResponseCode() == HTTP_NOT_FOUND) {
            throw new URLNotFoundException(url.toString());
        }
        String _encoding = getHeaderField("Content-Encoding");
        if (_encoding != null && _encoding.trim().equalsIgnoreCase("gzip")
            && !(inputStream instanceof GZIPInputStream)) {
            inputStream = new GZIPInputStream(inputStream);
        }
        return inputStream;
    }

    /**
     * @return a stream whose bytes go as the request body, with Content-Length
     * @throws ProtocolException unless setDoOutput(true) was called
     */
    public OutputStream getOutputStream() throws IOException {
        if (!doOutput) {
            throw new ProtocolException("output is not enabled: call setDoOutput(true)");
        }
        if (outputStream == null) {
            // The body is kept in memory and sent, with Content-Length, when connect runs.
            outputStream = new ByteArrayOutputStream();
        }
        return outputStream;
    }

    /** Closes the socket of the connection. */
    public void disconnect() {
        try {
            if (connection != null) {
                connection.disconnect();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /** @return <code>false</code>: requests go straight to the server */
    public boolean usingProxy() {
        // This connection never goes through a proxy.
        return false;
    }
}
