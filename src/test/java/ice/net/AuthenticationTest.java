package ice.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AuthenticationTest {

    private static final String NONCE = "AbC123xYz";

    private HttpServer server;
    private final List authorizations = Collections.synchronizedList(new ArrayList());
    private final List passwords = new ArrayList();
    private final List realms = new ArrayList();
    private int asked;
    private boolean giveUp;
    private AuthenticationManager authenticationManager;
    private HttpURLConnectionSettings settings;

    /** /basic/... wants Basic alice:secret, /digest/... wants Digest for alice:secret. */
    @Before
    public void start() throws IOException {
        server = Servers.start(new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String _authorization = exchange.getRequestHeaders().getFirst("Authorization");
                authorizations.add(String.valueOf(_authorization));
                boolean _digest = exchange.getRequestURI().getPath().startsWith("/digest");
                String _expected = _digest
                    ? digestResponse("alice", "Private Area", "secret", exchange.getRequestURI().toString())
                    : "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
                if (_authorization != null && (_digest ? _authorization.indexOf("response=\"" + _expected + "\"") != -1
                                                       : _authorization.equals(_expected))) {
                    Servers.respond(exchange, 200, "welcome");
                } else {
                    exchange.getResponseHeaders().add("WWW-Authenticate", _digest
                        ? "Digest realm=\"Private Area\", nonce=\"" + NONCE + "\"" : "Basic realm=\"test\"");
                    Servers.respond(exchange, 401, "who are you");
                }
            }
        });
        authenticationManager = new AuthenticationManager();
        authenticationManager.addAuthenticationListener(new AuthenticationListener() {
            public void onAuthenticationEvent(AuthenticationEvent event) {
                asked++;
                realms.add(event.getAuthentication().getRealm());
                event.getAuthentication().setUserName("alice");
                event.getAuthentication().setPassword((String)passwords.remove(0));
                event.getAuthentication().setGiveUp(giveUp);
            }
        });
        settings = new HttpURLConnectionSettings();
        settings.setAuthenticationManager(authenticationManager);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private static String md5(String text) throws Exception {
        MessageDigest _digest = MessageDigest.getInstance("MD5");
        StringBuffer _hex = new StringBuffer();
        byte[] _bytes = _digest.digest(text.getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < _bytes.length; i++) {
            _hex.append(String.format("%02x", _bytes[i] & 0xff));
        }
        return _hex.toString();
    }

    /** RFC 2069: MD5(MD5(user:realm:password):nonce:MD5(method:uri)) */
    private static String digestResponse(String user, String realm, String password, String uri) {
        try {
            return md5(md5(user + ":" + realm + ":" + password) + ":" + NONCE + ":" + md5("GET:" + uri));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private int status(String path) throws IOException {
        HttpURLConnection _connection = new HttpURLConnection(Servers.url(server, path), settings);
        int _code = _connection.getResponseCode();
        Servers.read(_code == 200 ? _connection.getInputStream() : new ByteArrayInputStream(new byte[0]));
        return _code;
    }

    @Test
    public void basicWithListenerCredentialsThenReusedInTheDirectory() throws Exception {
        passwords.add("secret");
        assertEquals(200, status("/basic/one"));
        assertEquals(1, asked);
        assertTrue(authenticationManager.getAuthentication("test").isConfirmed());

        assertEquals(200, status("/basic/two"));
        assertEquals(1, asked);
        assertEquals(3, authorizations.size());
        assertFalse("null".equals(authorizations.get(2)));
    }

    @Test
    public void digestAnswersTheServersNonce() throws Exception {
        passwords.add("secret");
        assertEquals(200, status("/digest/page"));
        String _authorization = (String)authorizations.get(1);
        assertTrue(_authorization, _authorization.startsWith("Digest "));
        assertTrue(_authorization, _authorization.indexOf("nonce=\"" + NONCE + "\"") != -1);
        assertEquals("Private Area", realms.get(0));
    }

    @Test
    public void wrongPasswordAsksAgain() throws Exception {
        passwords.add("wrong");
        passwords.add("secret");
        assertEquals(200, status("/basic/page"));
        assertEquals(2, asked);
        assertEquals(3, authorizations.size());
    }

    @Test
    public void giveUpEndsWithTheChallenge() throws Exception {
        passwords.add("wrong");
        giveUp = true;
        assertEquals(401, status("/basic/page"));
        assertEquals(1, authorizations.size());
    }

    @Test
    public void tooManyWrongPasswordsEndWithTheChallenge() throws Exception {
        for (int i = 0; i < 5; i++) {
            passwords.add("wrong");
        }
        assertEquals(401, status("/basic/page"));
        assertEquals(4, authorizations.size());
        assertEquals(3, asked);
    }

    @Test
    public void credentialsFromTheUserInfo() throws Exception {
        URL _url = new URL("http://alice:secret@127.0.0.1:" + server.getAddress().getPort() + "/basic/page");
        HttpURLConnection _connection = new HttpURLConnection(_url, settings);
        assertEquals(200, _connection.getResponseCode());
        assertEquals(0, asked);
    }

    @Test
    public void challengeReadFromTheHeadersOfAnyConnection() throws Exception {
        passwords.add("secret");
        URL _url = Servers.url(server, "/basic/page");
        Authentication _authentication = authenticationManager.extractAuthentication(_url, _url.openConnection());
        assertEquals("test", _authentication.getRealm());
    }

    @Test
    public void knownRealmsFollowTheChallenges() throws Exception {
        for (int i = 0; i < 3; i++) {
            passwords.add("secret");
        }
        URL _url = Servers.url(server, "/digest/page");
        Authentication _first = authenticationManager.extractAuthentication(_url, null, "Digest realm=\"R\", nonce=\"one\"");
        Authentication _again = authenticationManager.extractAuthentication(_url, null, "Digest realm=\"R\", nonce=\"two\"");
        assertSame(_first, _again);
        assertEquals("two", _again.getNonce());

        Authentication _proxy = authenticationManager.extractAuthentication(_url, null,
            new ice.util.net.HeaderMap.Header("Proxy-Authenticate", "Basic realm=\"P\""));
        assertTrue(_proxy.isProxyAuth());

        authenticationManager.removeAuthentication("R");
        assertNotNull(authenticationManager.extractAuthentication(_url, null, "Digest realm=\"R\", nonce=\"three\""));
        assertEquals(3, asked);
    }

    @Test
    public void nearestDirectoryCredentialsApply() throws Exception {
        String[] _realms = {"outer", "inner"};
        String[] _pages = {"http://example.com/site/page", "http://example.com/site/docs/page"};
        for (int i = 0; i < 2; i++) {
            Authentication _authentication = new Authentication(new URL(_pages[i]));
            _authentication.setRealm(_realms[i]);
            authenticationManager.setAuthentication(_authentication);
        }
        assertEquals("inner", authenticationManager.applyAuthentication(new URL("http://example.com/site/docs/other")).getRealm());
    }

    @Test
    public void writtenAuthenticationsReadIntoANewManager() throws Exception {
        passwords.add("secret");
        assertEquals(200, status("/basic/page"));
        Authentication _digest = new Authentication(Servers.url(server, "/digest/page"));
        _digest.setType(Authentication.DIGEST);
        _digest.setRealm("Private Area");
        _digest.setUserName("alice");
        _digest.setPassword("secret");
        _digest.setNonce(NONCE);
        _digest.setMethod("GET");
        authenticationManager.setAuthentication(_digest);
        ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
        ObjectOutputStream _out = new ObjectOutputStream(_bytes);
        authenticationManager.writeAuthentications(_out);
        _out.close();

        AuthenticationManager _restored = new AuthenticationManager();
        _restored.readAuthentications(new ObjectInputStream(new ByteArrayInputStream(_bytes.toByteArray())));
        settings.setAuthenticationManager(_restored);
        authorizations.clear();
        assertEquals(200, status("/basic/other"));
        assertEquals(200, status("/digest/page"));
        assertEquals(2, authorizations.size());
    }
}
