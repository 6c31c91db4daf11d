/*
 * Exercises the HTTP client end to end against two kinds of local server: the JDK HttpServer for
 * well-formed exchanges, and raw sockets from Servers.raw for byte-exact or broken replies.
 * echoServer records each request's headers in requests and the client's port in remotePorts.
 * Later tests use these to see what was sent and whether one socket was reused. The tests cover
 * body framing (length, chunked, gzip), connection reuse and retry, redirects, listener events,
 * the socket callback, the non-blocking manager and 404 handling. stop closes whichever server a
 * test started.
 */
package ice.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Test;

public class ClientTest {

    private HttpServer server;
    /**
     * Set only by tests that need a raw socket server and null otherwise, hence the check in stop.
     */
    private ServerSocket rawServer;
    /**
     * Synchronized because handler threads add to it while the test thread reads. Index 0 is the
     * first request the server saw.
     */
    private final List requests = Collections.synchronizedList(new ArrayList());
    /**
     * A set of client ports, so one entry after several requests means a single connection carried
     * them all.
     */
    private final Set remotePorts = Collections.synchronizedSet(new HashSet());

    @After
    public void stop() throws IOException {
        if (server != null) {
            server.stop(0);
        }
        if (rawServer != null) {
            rawServer.close();
        }
    }

    /** Answers every request with its own method and path, and notes the client's socket. */
    private URL echoServer(String path) throws IOException {
        server = Servers.start(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                remotePorts.add(Integer.valueOf(exchange.getRemoteAddress().getPort()));
                // Headers are kept as the server received them, which lets tests check what the
                // client added on its own.
                requests.add(exchange.getRequestHeaders());
                String _body = Servers.read(exchange.getRequestBody());
                exchange.getResponseHeaders().add("Content-Type", "text/plain");
                // The echo is the method, then the request URI with its query, then the body, so a
                // GET ends in a space, as in "GET /a/page?x=1 ".
                Servers.respond(exchange, 200, exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + _body);
            }
        });
        return Servers.url(server, path);
    }

    @Test
    public void contentLengthBody() throws Exception {
        HttpURLConnection _connection = new HttpURLConnection(echoServer("/a/page?x=1"));
        assertEquals(200, _connection.getResponseCode());
        assertEquals("OK", _connection.getResponseMessage());
        assertEquals("text/plain", _connection.getContentType());
        assertEquals("GET /a/page?x=1 ", Servers.read(_connection.getInputStream()));

        com.sun.net.httpserver.Headers _sent = (com.sun.net.httpserver.Headers)requests.get(0);
        // Host carries the port because the server listens on a non-default one.
        assertEquals("127.0.0.1:" + server.getAddress().getPort(), _sent.getFirst("Host"));
        assertEquals(ice.util.Emulation.getEmulatedUserAgent(), _sent.getFirst("User-Agent"));
        assertEquals("gzip", _sent.getFirst("Accept-Encoding"));
        // Both times must be set, and the response time may not come before the request time.
        assertTrue(_connection.getRequest().getRequestTime() > 0);
        assertTrue(_connection.getResponse().getResponseTime() >= _connection.getRequest().getRequestTime());
        // Asking for the key at an index equal to the header count gives null, since no field sits
        // there.
        assertNull(_connection.getHeaderFieldKey(_connection.getResponse().getHeaderCount()));
    }

    /** A raw server that answers with the pieces, each flushed and followed by a pause. */
    private static ServerSocket piecesServer(final String[] pieces, final long pause) throws IOException {
        return Servers.raw(new Servers.Conversation() {
            public void serve(Socket socket, int index) throws Exception {
                // Reads the request head first, so the client has finished sending before any
                // reply bytes go out.
                Servers.readHead(socket.getInputStream());
                OutputStream _out = socket.getOutputStream();
                for (int i = 0; i < pieces.length; i++) {
                    _out.write(pieces[i].getBytes(StandardCharsets.ISO_8859_1));
                    // Flushing and pausing after each piece makes it arrive as a separate read on
                    // the client, so the body framing must survive every split.
                    _out.flush();
                    Thread.sleep(pause);
                }
                socket.close();
            }
        });
    }

    @Test
    public void chunkedBodySplitAcrossReads() throws Exception {
        // The splits fall inside chunk data ("hel" then "lo"), between the CR and LF that end a
        // chunk, and before the hex size 1a (26 bytes, the alphabet). The decoded body joins 5 + 7
        // + 26 = 38 bytes.
        rawServer = piecesServer(new String[] {"HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhel",
                                               "lo\r\n7\r\n, world\r", "\n1a\r\nabcdefghijklmnopqrstuvwxyz\r\n0\r\n\r\n"}, 50);
        HttpURLConnection _connection = new HttpURLConnection(new URL("http://127.0.0.1:" + rawServer.getLocalPort() + "/"));
        assertEquals("hello, worldabcdefghijklmnopqrstuvwxyz", Servers.read(_connection.getInputStream()));
    }

    @Test
    public void singleByteThenBulkRead() throws Exception {
        // A Content-Length of 5 is split into 1 byte and then 4 bytes 100 ms apart, so the
        // single-byte read returns early and the bulk read must wait for the rest.
        rawServer = piecesServer(new String[] {"HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\n", "H", "ello"}, 100);
        InputStream _body = new HttpURLConnection(new URL("http://127.0.0.1:" + rawServer.getLocalPort() + "/")).getInputStream();
        assertEquals('H', _body.read());
        assertEquals("ello", Servers.read(_body));
    }

    @Test
    public void chunkedBodyCutShortFailsInsteadOfEnding() throws Exception {
        // Neither reply finishes its chunked body, so reading must end in the 300 ms read timeout
        // set below rather than return a short body as complete.
        rawServer = Servers.raw(new Servers.Conversation() {
            public void serve(Socket socket, int index) throws Exception {
                Servers.readHead(socket.getInputStream());
                // the first answer stops inside a chunk, the second before its first chunk
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n" + (index == 0 ? "5\r\nhe" : ""))
                                               .getBytes(StandardCharsets.ISO_8859_1));
                socket.getOutputStream().flush();
            }
        });
        ConnectionManagerSettings _managerSettings = new ConnectionManagerSettings();
        _managerSettings.setSoTimeout(300);
        HttpURLConnectionSettings _settings = new HttpURLConnectionSettings();
        _settings.setConnectionManager(new ConnectionManager(_managerSettings));
        // Each round must end in SocketTimeoutException; a normal end of stream would fail the
        // test.
        for (int i = 0; i < 2; i++) {
            InputStream _body = new HttpURLConnection(new URL("http://127.0.0.1:" + rawServer.getLocalPort() + "/"), _settings).getInputStream();
            try {
                Servers.read(_body);
                fail("a body cut short was read as whole");
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    @Test
    public void postBodyReachesServer() throws Exception {
        HttpURLConnection _connection = new HttpURLConnection(echoServer("/form"));
        _connection.setRequestMethod("POST");
        _connection.setDoOutput(true);
        // Writing to the output stream supplies the body. getInputStream then sends it with a
        // Content-Length of 10, the byte count of name=value.
        _connection.getOutputStream().write("name=value".getBytes(StandardCharsets.UTF_8));
        assertEquals("POST /form name=value", Servers.read(_connection.getInputStream()));
        assertEquals("10", ((com.sun.net.httpserver.Headers)requests.get(0)).getFirst("Content-Length"));
    }

    @Test
    public void gzipBodyReadAsText() throws Exception {
        server = Servers.start(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream _zipped = new ByteArrayOutputStream();
                GZIPOutputStream _gzip = new GZIPOutputStream(_zipped);
                _gzip.write("packed text".getBytes(StandardCharsets.UTF_8));
                _gzip.close();
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
                // The declared length is the compressed size. Because of Content-Encoding, the
                // client must inflate the body and return the original text.
                exchange.sendResponseHeaders(200, _zipped.size());
                exchange.getResponseBody().write(_zipped.toByteArray());
                exchange.close();
            }
        });
        assertEquals("packed text", Servers.read(new HttpURLConnection(Servers.url(server, "/")).getInputStream()));
    }

    private void fetchTwice(URL url, HttpURLConnectionSettings settings) throws IOException {
        for (int i = 0; i < 2; i++) {
            Servers.read(new HttpURLConnection(url, settings).getInputStream());
        }
    }

    @Test
    public void persistentConnectionServesTheNextRequest() throws Exception {
        URL _url = echoServer("/");
        // Default settings keep the socket open, so both requests come from one client port.
        fetchTwice(_url, new HttpURLConnectionSettings());
        assertEquals(1, remotePorts.size());

        ConnectionManagerSettings _off = new ConnectionManagerSettings();
        // With persistence off, each request opens its own socket (two ports) and sends
        // Connection: close. requests.get(3) is the fourth request overall, the second of this
        // round.
        _off.setPersistentConnectionsEnabled(false);
        HttpURLConnectionSettings _settings = new HttpURLConnectionSettings();
        _settings.setConnectionManager(new ConnectionManager(_off));
        remotePorts.clear();
        fetchTwice(_url, _settings);
        assertEquals(2, remotePorts.size());
        assertEquals("close", ((com.sun.net.httpserver.Headers)requests.get(3)).getFirst("Connection"));
    }

    @Test
    public void brokenReusedConnectionRetried() throws Exception {
        // Each connection gets one reply with its index as the body and is then closed by the
        // server, so a socket the client keeps for reuse is already dead by the next request.
        rawServer = Servers.raw(new Servers.Conversation() {
            public void serve(Socket socket, int index) throws Exception {
                Servers.readHead(socket.getInputStream());
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 1\r\n\r\n" + index)
                                               .getBytes(StandardCharsets.ISO_8859_1));
                socket.close();
            }
        });
        URL _url = new URL("http://127.0.0.1:" + rawServer.getLocalPort() + "/");
        HttpURLConnectionSettings _settings = new HttpURLConnectionSettings();
        assertEquals("0", Servers.read(new HttpURLConnection(_url, _settings).getInputStream()));
        // The pause lets the server's close reach the client before the kept connection is used
        // again.
        Thread.sleep(100);
        // Body "1" means the failed reuse was retried on a new connection, the server's second.
        assertEquals("1", Servers.read(new HttpURLConnection(_url, _settings).getInputStream()));

        // With retry off, the dead kept socket must come out as an IOException.
        _settings.setRetryBrokenConnections(false);
        try {
            new HttpURLConnection(_url, _settings).getResponseCode();
            fail("broken connection not reported");
        } catch (IOException expected) {
        }
    }

    private URL redirectingServer() throws IOException {
        server = Servers.start(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                if (exchange.getRequestURI().getPath().equals("/old")) {
                    // A relative Location, which the client resolves against the URL it asked for.
                    exchange.getResponseHeaders().add("Location", "/new");
                    Servers.respond(exchange, 302, "moved");
                } else {
                    Servers.respond(exchange, 200, "new place");
                }
            }
        });
        return Servers.url(server, "/old");
    }

    @Test
    public void redirectFollowedUnlessTurnedOff() throws Exception {
        URL _old = redirectingServer();
        HttpURLConnection _connection = new HttpURLConnection(_old);
        assertEquals("new place", Servers.read(_connection.getInputStream()));
        // After following, getURL reports the final URL, not the one the connection was made with.
        assertEquals("/new", _connection.getURL().getPath());

        HttpURLConnectionSettings _settings = new HttpURLConnectionSettings();
        _settings.setRedirectsEnabled(false);
        _connection = new HttpURLConnection(_old, _settings);
        // With redirects off, the 302 comes back as is, the header lookup ignores case, and the
        // URL stays unchanged.
        assertEquals(302, _connection.getResponseCode());
        assertEquals("/new", _connection.getHeaderField("location"));
        assertEquals(_old, _connection.getURL());
    }

    @Test
    public void eventsInOrderAndConsumedPreparedStops() throws Exception {
        URL _url = echoServer("/");
        final List _events = new ArrayList();
        HttpURLConnection _connection = new HttpURLConnection(_url);
        _connection.addHttpURLConnectionListener(new HttpURLConnectionListener() {
            public void onHttpURLConnectionEvent(HttpURLConnectionEvent event) {
                _events.add(Integer.valueOf(event.getEventType()));
                // A header added while REQUEST_PREPARED is handled is still sent, so a listener
                // can edit the request before it leaves.
                if (event.getEventType() == HttpURLConnectionEvent.REQUEST_PREPARED) {
                    event.getRequest().putHeader("X-Added", "yes");
                }
                if (event.getEventType() == HttpURLConnectionEvent.RESPONSE_RECEIVED) {
                    assertEquals(200, event.getResponse().getStatusCode());
                }
            }
        });
        assertEquals(200, _connection.getResponseCode());
        // The listener must see exactly three events, typed 1, 2 and 3, in that order.
        assertEquals(java.util.Arrays.asList(new Integer[] {Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3)}), _events);
        assertEquals("yes", ((com.sun.net.httpserver.Headers)requests.get(0)).getFirst("X-Added"));

        _connection = new HttpURLConnection(_url);
        final boolean[] _laterCalled = {false};
        _connection.addHttpURLConnectionListener(new HttpURLConnectionListener() {
            public void onHttpURLConnectionEvent(HttpURLConnectionEvent event) {
                // Consuming the event stops delivery. The second listener is never called and no
                // request is sent, so connect fails with a message naming the URL, and the server
                // still holds only the earlier request.
                event.consume();
            }
        });
        _connection.addHttpURLConnectionListener(new HttpURLConnectionListener() {
            public void onHttpURLConnectionEvent(HttpURLConnectionEvent event) {
                _laterCalled[0] = true;
            }
        });
        try {
            _connection.connect();
            fail("consumed request sent");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().indexOf(_url.toString()) != -1);
        }
        assertFalse(_laterCalled[0]);
        assertEquals(1, requests.size());
    }

    @Test
    public void callbackSuppliesTheSocket() throws Exception {
        URL _url = echoServer("/");
        final List _asked = new ArrayList();
        HttpURLConnection _connection = new HttpURLConnection(_url);
        _connection.setHttpURLConnectionCallback(new HttpURLConnectionCallback() {
            // The callback is asked once, for the resolved address and port, and the client speaks
            // HTTP over the socket it returns.
            public SimpleSocket createSimpleSocket(InetAddress address, int port) {
                _asked.add(address.getHostAddress() + ":" + port);
                try {
                    return new SimpleSocket(new Socket(address, port));
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            public boolean useIp() {
                return false;
            }
        });
        assertEquals("GET / ", Servers.read(_connection.getInputStream()));
        assertEquals(Collections.singletonList("127.0.0.1:" + _url.getPort()), _asked);
    }

    @Test
    public void nonBlockingConnectionManagerConnectsOrReportsRefusal() throws Exception {
        URL _url = echoServer("/");
        HttpURLConnectionSettings _settings = new HttpURLConnectionSettings();
        ConnectionManagerSettings _managerSettings = new ConnectionManagerSettings();
        _managerSettings.setSoTimeout(5000);
        // The manager gets 300 alongside a 5000 ms read timeout. The test needs only that a
        // reachable server answers and that a closed port fails.
        _settings.setConnectionManager(new NonBlockingConnectionManager(300, _managerSettings));
        assertEquals("GET / ", Servers.read(new HttpURLConnection(_url, _settings).getInputStream()));

        // A port freed by closing its socket has no listener, so connect must fail with
        // ConnectException.
        ServerSocket _closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int _port = _closed.getLocalPort();
        _closed.close();
        try {
            new HttpURLConnection(new URL("http://127.0.0.1:" + _port + "/"), _settings).connect();
            fail("refused port connected");
        } catch (java.net.ConnectException expected) {
        }
    }

    @Test
    public void notFoundThrowsURLNotFoundException() throws Exception {
        server = Servers.start(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Servers.respond(exchange, 404, "no such page");
            }
        });
        HttpURLConnection _connection = new HttpURLConnection(Servers.url(server, "/gone"));
        try {
            // A 404 makes getInputStream throw URLNotFoundException, yet the status code stays
            // readable afterwards.
            _connection.getInputStream();
            fail("404 gave a body");
        } catch (URLNotFoundException expected) {
        }
        assertEquals(404, _connection.getResponseCode());
    }
}
