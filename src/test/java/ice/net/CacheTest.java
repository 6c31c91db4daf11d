/*
 * Runs a local HTTP server whose paths choose caching headers, fetches through HttpURLConnection
 * with a CacheManager holding a MemoryCache, and counts server hits per path to tell whether an
 * answer came from the cache or from the network. start builds the server and the cache chain
 * before each test, and stop shuts the server down afterwards. fetch both opens a connection and
 * checks its body, so a fetch adds to the count only when it reaches the server. Some tests also
 * drive the manager directly through submit, clearCache, clearAllExpired and isExpired.
 */
package ice.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CacheTest {

    private HttpServer server;
    /**
     * Request counts keyed by path without query. Server threads write them under the table's own
     * lock, and the test thread reads them through hits(String).
     */
    private final Hashtable hits = new Hashtable();
    private CacheManager cacheManager;
    private MemoryCache memoryCache;
    private HttpURLConnectionSettings settings;

    /** Each path names the header fields of its answer: /maxage, /nostore, /listed, /expires, /modified. */
    @Before
    public void start() throws IOException {
        // The handler counts the hit before it answers, so the count already holds the request by
        // the time the client has the response.
        server = Servers.start(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String _path = exchange.getRequestURI().getPath();
                synchronized (hits) {
                    Integer _count = (Integer)hits.get(_path);
                    hits.put(_path, Integer.valueOf(_count == null ? 1 : _count.intValue() + 1));
                }
                // Drains any request body, such as a POST's, before the answer is sent.
                Servers.read(exchange.getRequestBody());
                long _now = System.currentTimeMillis();
                if (_path.startsWith("/maxage")) {
                    exchange.getResponseHeaders().add("Cache-Control", "max-age=60");
                } else if (_path.startsWith("/nostore")) {
                    // /nostore gets an Expires one day ahead (86400000 ms) together with no-store,
                    // so the test shows that a later expiry does not make the response storable.
                    exchange.getResponseHeaders().add("Expires", HttpURLConnection.RFC_1123_DATE_FORMAT.format(new Date(_now + 86400000L)));
                    exchange.getResponseHeaders().add("Cache-Control", "no-store");
                } else if (_path.startsWith("/listed")) {
                    // Both directives share one header value, so no-store must still be seen when
                    // it follows max-age in a list.
                    exchange.getResponseHeaders().add("Cache-Control", "max-age=60, no-store");
                } else if (_path.startsWith("/expires")) {
                    exchange.getResponseHeaders().add("Expires", HttpURLConnection.RFC_1123_DATE_FORMAT.format(new Date(_now + 86400000L)));
                } else if (_path.startsWith("/modified")) {
                    // Only Last-Modified, a day back, with no explicit lifetime; the test below
                    // shows such an answer is still reused for a path without query.
                    exchange.getResponseHeaders().add("Last-Modified", HttpURLConnection.RFC_1123_DATE_FORMAT.format(new Date(_now - 86400000L)));
                }
                // X-Path lets a test check that a cached response kept the server's header fields.
                exchange.getResponseHeaders().add("X-Path", _path);
                Servers.respond(exchange, 200, "body of " + _path);
            }
        });
        // Each test gets a fresh manager, cache and settings, so cache contents never carry over
        // between tests.
        cacheManager = new CacheManager();
        memoryCache = new MemoryCache();
        cacheManager.addCache(memoryCache);
        cacheManager.useCache(true);
        settings = new HttpURLConnectionSettings();
        settings.setCacheManager(cacheManager);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Counts use the path alone, so /modified/page?x=1 is counted under /modified/page. Zero means
     * the server never saw the path.
     */
    private int hits(String path) {
        Integer _count = (Integer)hits.get(path);
        return _count == null ? 0 : _count.intValue();
    }

    private HttpURLConnection fetch(String pathAndQuery) throws IOException {
        HttpURLConnection _connection = new HttpURLConnection(Servers.url(server, pathAndQuery), settings);
        // The body is read to its end on every fetch, and a cached copy must give the same body as
        // the server.
        assertEquals("body of " + _connection.getURL().getPath(), Servers.read(_connection.getInputStream()));
        return _connection;
    }

    @Test
    public void unreadableResponseIsNotKept() throws Exception {
        // Binding and then closing a socket leaves a local port with no listener, so the
        // connection handed to submit cannot be read and nothing may be stored under its URL.
        ServerSocket _closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        _closed.close();
        URL _url = new URL("http://127.0.0.1:" + _closed.getLocalPort() + "/gone");
        cacheManager.submit(new byte[0], (java.net.HttpURLConnection)_url.openConnection());
        assertFalse(memoryCache.has(_url.toString()));
    }

    @Test
    public void freshResponseComesFromTheCache() throws Exception {
        HttpURLConnection _first = fetch("/maxage");
        HttpURLConnection _second = fetch("/maxage");
        // One hit after two fetches: the second answer came from the cache while max-age=60 was
        // still fresh.
        assertEquals(1, hits("/maxage"));
        assertEquals(200, _second.getResponseCode());
        assertEquals("OK", _second.getResponseMessage());
        assertEquals("/maxage", _second.getHeaderField("X-Path"));
        // An identical Date header shows the second response is the stored one, not a new server
        // answer.
        assertEquals(_first.getHeaderField("Date"), _second.getHeaderField("Date"));
        assertEquals(_first.getResponse().getHeaderCount(), _second.getResponse().getHeaderCount());
    }

    @Test
    public void noCacheRequestGoesToTheServer() throws Exception {
        fetch("/maxage");
        HttpURLConnection _connection = new HttpURLConnection(Servers.url(server, "/maxage"), settings);
        // no-cache on the request sends it to the server even though a fresh entry exists, which
        // gives a second hit.
        _connection.setRequestProperty("Cache-Control", "no-cache");
        Servers.read(_connection.getInputStream());
        assertEquals(2, hits("/maxage"));
    }

    @Test
    public void responsesThatMayNotBeKept() throws Exception {
        fetch("/nostore");
        fetch("/nostore");
        assertEquals(2, hits("/nostore"));
        fetch("/listed");
        fetch("/listed");
        assertEquals(2, hits("/listed"));

        // A POST to /maxage counts one hit and does not fill the cache, so the GET after it also
        // reaches the server, for a total of 2.
        HttpURLConnection _post = new HttpURLConnection(Servers.url(server, "/maxage"), settings);
        _post.setRequestMethod("POST");
        Servers.read(_post.getInputStream());
        fetch("/maxage");
        assertEquals(2, hits("/maxage"));

        // Last-Modified alone is enough for a path without query (one hit), but the same answer
        // under a query string is fetched each time (two hits).
        fetch("/modified");
        fetch("/modified");
        assertEquals(1, hits("/modified"));
        fetch("/modified/page?x=1");
        fetch("/modified/page?x=1");
        assertEquals(2, hits("/modified/page"));
    }

    @Test
    public void entryCulledFromFirstCacheServedFromSecond() throws Exception {
        // A second cache of size 1 is too small to hold the entry, so after the first fetch only
        // the first cache has it.
        MemoryCache _second = new MemoryCache();
        _second.setMaxSize(1);
        cacheManager.addCache(_second);
        fetch("/maxage");
        URL _url = Servers.url(server, "/maxage");
        assertFalse(_second.has(_url.toString()));

        _second.setMaxSize(1000000);
        // Shrinking the first cache to 1 culls its entry. The second cache now reports it, so the
        // culled entry moved there, and the next fetch is served without a new hit.
        memoryCache.setMaxSize(1);
        assertFalse(memoryCache.has(_url.toString()));
        assertTrue(_second.has(_url.toString()));
        fetch("/maxage");
        assertEquals(1, hits("/maxage"));
    }

    @Test
    public void clearCacheAndClearAllExpired() throws Exception {
        fetch("/maxage");
        // clearCache returns true for a known cache name and false for an unknown one.
        assertTrue(cacheManager.clearCache(memoryCache.getName()));
        assertFalse(cacheManager.clearCache("no such cache"));
        fetch("/maxage");
        assertEquals(2, hits("/maxage"));

        fetch("/expires");
        // Backdating the stored expiry by a day makes the /expires entry expired while /maxage
        // stays fresh, so clearAllExpired removes only the first.
        memoryCache.setExpires(Servers.url(server, "/expires").toString(), new Date(System.currentTimeMillis() - 86400000L));
        cacheManager.clearAllExpired();
        assertFalse(memoryCache.has(Servers.url(server, "/expires").toString()));
        assertTrue(memoryCache.has(Servers.url(server, "/maxage").toString()));
    }

    @Test
    public void expiredByMaxAge() {
        long _now = System.currentTimeMillis();
        // Only the second and fourth arguments are set and the others are -1. Against 60000, a
        // time 120000 ms back is expired and one 1000 ms back is not.
        assertTrue(cacheManager.isExpired(-1, _now - 120000, -1, 60000));
        assertFalse(cacheManager.isExpired(-1, _now - 1000, -1, 60000));
    }
}
