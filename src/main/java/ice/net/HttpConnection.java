package ice.net;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One connection to an HTTP server: the request is written to its output
 * stream, and the response read through it, one after another while the
 * connection persists. Made and pooled by {@link ConnectionManager}.
 */
class HttpConnection implements Connection {

    private ConnectionManager manager;
    final String host;
    final int port;
    /** Set when the connection comes from the idle pool. */
    boolean reused;
    /**
     * Set by ConnectionManager.release, in milliseconds since the epoch.
     */
    long idleSince;

    private SimpleSocket socket;
    private InputStream in;
    private OutputStream out;

    /**
     * Bytes read from the socket; the unread ones lie from position up to length, and 0 <=
     * position <= length <= buffer.length.
     */
    private byte[] buffer;
    private int position;
    private int length;

    private boolean keepAlive;
    /** Body bytes left to read from the socket; -1 until the socket closes. */
    private long remaining;
    private ChunkDecoderInputStream chunks;
    private boolean chunksEnded;

    HttpConnection(ConnectionManager manager, String host, int port) {
        this.manager = manager;
        this.host = host;
        this.port = port;
        // One buffer, sized by the manager, serves every response on this connection.
        buffer = new byte[manager.getReadBufferSize()];
    }

    public boolean awaitingSocketCreation() {
        return socket == null;
    }

    public void setSocket(SimpleSocket socket) throws IOException {
        this.socket = socket;
        in = socket.getInputStream();
        // Buffered, so the caller must flush after writing a request; exchange does.
        out = new BufferedOutputStream(socket.getOutputStream());
    }

    public OutputStream getOutputStream() {
        return out;
    }

    /**
     * Reads the status line and header lines into the connection, and gives
     * the body as a CachedInputStream over this connection.
     */
    public InputStream getInputStream(HttpURLConnection connection) throws IOException {
        // Bytes left from the previous response are dropped; close releases a connection only
        // after its body was read to the end.
        position = length = 0;
        boolean _statusRead = false;
        String _line;
        while ((_line = readLine()) != null) {
            // Empty lines before the status line are skipped; the first empty line after it ends
            // the head.
            if (_line.length() == 0) {
                if (_statusRead) {
                    break;
                }
                continue;
            }
            connection.parseHeaderLine(_line);
            _statusRead = true;
        }
        // No status line means the socket closed early; the response stays null, which lets
        // exchange retry on a new connection.
        if (!_statusRead) {
            throw new IOException("connection closed before the status line: " + host + ":" + port);
        }

        HttpResponse _response = connection.getResponse();
        int _code = _response.getStatusCode();
        String[] _lengths = _response.getFieldValues("Content-Length");
        int _contentLength = -1;
        // Only an HTTP/1.1 response stays open, and only when neither the request nor the response
        // has Connection: close.
        keepAlive = _response.getStartLine().startsWith("HTTP/1.1")
            && !closes(_response) && !closes(connection.getRequest());
        chunks = null;
        chunksEnded = false;
        remaining = -1;
        // HEAD, 1xx, 204 and 304 responses never have a body, whatever their header fields say.
        if ("HEAD".equals(connection.getRequestMethod()) || _code / 100 == 1
            || _code == HttpURLConnection.HTTP_NO_CONTENT || _code == HttpURLConnection.HTTP_NOT_MODIFIED) {
            remaining = 0;
        } else if (contains(_response.getFieldValues("Transfer-Encoding"), "chunked")) {
            Vector _bytes = new Vector();
            _bytes.addElement(buffer);
            // The decoder first gets the bytes already buffered after the head, then reads on from
            // the socket; moving position to length hands those bytes over.
            chunks = new ChunkDecoderInputStream(_bytes, position, length - position, in);
            position = length;
        } else if (_lengths.length != 0) {
            // Only the first Content-Length counts; a value that is not a number or is beyond int
            // range throws NumberFormatException.
            _contentLength = Integer.parseInt(_lengths[0].trim());
            remaining = _contentLength;
        } else {
            // With neither a length nor chunks, the body ends only when the server closes, so the
            // connection cannot be reused.
            keepAlive = false;
        }

        int _offset = position;
        // Body bytes already buffered go to the stream first: all of them when the length is
        // unknown, else at most remaining. With 100 remaining and 300 buffered, 100 are given and
        // 0 remain. Chunked bodies give 0 here.
        int _given = remaining == -1 ? length - position : (int)Math.min(remaining, length - position);
        if (remaining > 0) {
            remaining -= _given;
        }
        position += _given;
        return new CachedInputStream(connection, connection.getSettings().getCacheManager(),
                                     this, buffer, _offset, _given, _contentLength);
    }

    /**
     * Gives the rest of the body: chunked, Content-Length bytes, or up to
     * the server's close.
     */
    public int read(byte[] b, int offset, int length) throws IOException {
        if (chunks != null) {
            int _count = chunks.read(b, offset, length);
            // Records the end of the last chunk, so close knows the body was read completely.
            chunksEnded = _count < 0;
            return _count;
        }
        if (remaining == 0) {
            return -1;
        }
        // Reading never goes past Content-Length, so the bytes of a later response stay in the
        // socket; with no length every read may take a whole buffer.
        int _count = in.read(b, offset, remaining < 0 ? length : (int)Math.min(length, remaining));
        if (_count > 0 && remaining > 0) {
            remaining -= _count;
        }
        return _count;
    }

    /**
     * Ends one response: the connection goes back to its manager when the
     * body was read to its end and both sides keep it open, else it closes.
     */
    public void close() throws IOException {
        // A body not read to its end would leave bytes that the next response would take as its
        // status line. Clearing keepAlive means the connection is released at most once per
        // response.
        if (keepAlive && (chunks == null ? remaining == 0 : chunksEnded)) {
            keepAlive = false;
            manager.release(this);
        } else {
            disconnect();
        }
    }

    public void disconnect() throws IOException {
        keepAlive = false;
        if (socket != null) {
            socket.close();
        }
    }

    private String readLine() throws IOException {
        StringBuffer _line = new StringBuffer();
        while (true) {
            if (position == length) {
                position = 0;
                // A -1 from read becomes 0, so end of stream ends the line as an empty read does.
                length = Math.max(in.read(buffer, 0, buffer.length), 0);
                if (length == 0) {
                    // Null only when nothing was read; a last line without a line end is still
                    // returned.
                    return _line.length() == 0 ? null : _line.toString();
                }
            }
            // Each byte becomes one char, as in ISO-8859-1.
            char _char = (char)(buffer[position++] & 0xff);
            if (_char == '\n') {
                return _line.toString();
            }
            // CR is dropped wherever it appears, so both CRLF and a bare LF end a line.
            if (_char != '\r') {
                _line.append(_char);
            }
        }
    }

    private static boolean closes(HttpMessage message) {
        return contains(message.getFieldValues("Connection"), "close");
    }

    private static boolean contains(String[] values, String token) {
        for (int i = 0; i < values.length; i++) {
            // A substring test ignoring case, so "keep-alive, close" matches "close" and "gzip,
            // chunked" matches "chunked".
            if (values[i].toLowerCase().indexOf(token) != -1) {
                return true;
            }
        }
        return false;
    }
}
