/*
 * Unit checks for smaller parts: cookie parsing, settings defaults and validation, Accept-Language
 * building, the doc: URL handler, route status, serialization and date parsing. Several tests
 * change JVM-wide state: system properties, static defaults and the default time zone.
 * clearProperties removes the listed properties after each test, and parseDateFormats restores the
 * zone itself.
 */
package ice.net;

import static org.junit.Assert.*;

import ice.net.doc.Handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class PartsTest {

    @After
    public void clearProperties() {
        // Each key here is cleared after every test, so a value set by one test does not reach the
        // next.
        String[] _keys = {"ice.net.soTimeout", "ice.net.readBufferSize", "ice.net.redirectsEnabled",
                          "ice.net.cacheExpirationBuffer", "ice.net.httpVersion"};
        for (int i = 0; i < _keys.length; i++) {
            System.clearProperty(_keys[i]);
        }
    }

    @Test
    public void cookieParsedFromSetCookieValue() throws Exception {
        URL _url = new URL("http://www.example.com/app/page.html");
        long _before = System.currentTimeMillis();
        // Max-Age=60 must give an expiry at least 60000 ms after the time taken before parsing,
        // which also makes it a non-session cookie.
        Cookie _cookie = Cookie.parseFromString(_url, "id=42; Domain=.example.com; Path=/app; Max-Age=60; Secure; SameSite=Lax");
        assertEquals("id", _cookie.getName());
        assertEquals("42", _cookie.getValue());
        assertEquals(".example.com", _cookie.getDomain());
        assertEquals("/app", _cookie.getPath());
        assertTrue(_cookie.getSecure());
        assertTrue(_cookie.expirationDate().getTime() >= _before + 60000);
        assertFalse(_cookie.isSessionCookie());

        // A Domain that does not match the URL's host gives null instead of a cookie.
        assertNull(Cookie.parseFromString(_url, "id=42; Domain=other.org"));
    }

    @Test
    public void settingsTakeSystemPropertyDefaults() {
        // The property is set before the settings object is made, and the new object takes its
        // value.
        System.setProperty("ice.net.soTimeout", "1234");
        assertEquals(1234, new ConnectionManagerSettings().getSoTimeout());

        ConnectionManagerSettings.setDefaultReadBufferSize(512);
        assertEquals(512, new ConnectionManagerSettings().getReadBufferSize());

        HttpURLConnectionSettings.setDefaultRedirectsEnabled(false);
        assertFalse(new HttpURLConnectionSettings().areRedirectsEnabled());

        CacheManagerSettings.setDefaultCacheExpirationBuffer(30);
        assertEquals(30, new CacheManager().getCacheExpirationBuffer());

        HttpURLConnectionSettings.setDefaultHttpVersion("HTTP/1.0");
        assertEquals("HTTP/1.0", new HttpURLConnectionSettings().getHttpVersion());
    }

    @Test
    public void settingsRefuseInvalidValues() {
        try {
            // Zero is refused with IllegalArgumentException, and the check at the end shows the
            // refused value never reached the system property.
            ConnectionManagerSettings.setDefaultReadBufferSize(0);
            fail("read buffer size 0 accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            new ConnectionManagerSettings().setMaxPersistentConnections(-1);
            fail("negative connection count accepted");
        } catch (IllegalArgumentException expected) {
        }
        try {
            new HttpURLConnectionSettings().setHttpVersion("HTTP/2");
            fail("HTTP/2 accepted");
        } catch (IllegalArgumentException expected) {
        }
        assertNull(System.getProperty("ice.net.readBufferSize"));
    }

    @Test
    public void acceptLanguageFollowsTheLocaleList() {
        HttpURLConnectionSettings _settings = new HttpURLConnectionSettings();
        Vector _locales = new Vector();
        _locales.addElement(Locale.CANADA_FRENCH);
        _locales.addElement(Locale.FRENCH);
        _settings.setAcceptLanguageList(_locales);
        // The locales become one value, joined in list order, with a locale that has a country
        // written as language-country.
        assertArrayEquals(new String[] {"fr-CA, fr"}, _settings.getRequestHeaders().getFieldValues("Accept-Language"));

        HttpURLConnectionSettings _reset = new HttpURLConnectionSettings();
        _reset.resetToDefault();
        // After resetToDefault there is still exactly one Accept-Language value.
        assertEquals(1, _reset.getRequestHeaders().getFieldValues("Accept-Language").length);
    }

    @Test
    public void docUrlServesBlankGif() throws Exception {
        Handler _handler = new Handler();
        // The handler goes straight into the URL constructor, so doc: needs no registered protocol
        // handler.
        InputStream _in = new URL(null, "doc:/blank.gif", _handler).openStream();
        byte[] _bytes = new byte[6];
        // The first six bytes must be the GIF89a signature.
        assertEquals(6, _in.read(_bytes));
        assertEquals("GIF89a", new String(_bytes, "US-ASCII"));
        _in.close();
        try {
            new URL(null, "doc:/missing.gif", _handler).openStream();
            fail("missing resource served");
        } catch (IOException expected) {
        }
    }

    @Test
    public void routeStatusChecked() {
        // An empty subclass shows that the base class itself checks status values: 99 is refused
        // and the status stays UNTESTED.
        ConnectionRoute _route = new ConnectionRoute() { };
        try {
            _route.setStatus(99);
            fail("status 99 accepted");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(ConnectionRoute.UNTESTED, _route.getStatus());

        Indirect _indirect = new Indirect("Proxy.Example.com ", 8080) { };
        _indirect.setStatus(ConnectionRoute.KNOWN_BAD);
        assertEquals(ConnectionRoute.KNOWN_BAD, _indirect.getStatus());
    }

    /** A proxy route, as an application makes one. */
    static class ProxyRoute extends Indirect {
        /**
         * A static nested class with a no-argument constructor, so serializing it does not pull in
         * a PartsTest instance the way the anonymous subclasses would.
         */
        ProxyRoute() {
            super("Proxy.Example.com ", 8080);
        }
    }

    @Test
    public void routesAndSettingsSerialize() throws Exception {
        Object[] _objects = {new ProxyRoute(), new ConnectionManagerSettings()};
        for (int i = 0; i < _objects.length; i++) {
            ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
            ObjectOutputStream _out = new ObjectOutputStream(_bytes);
            _out.writeObject(_objects[i]);
            _out.close();
            // Equal after a round trip through Java serialization, so every field that equals
            // compares survived.
            assertEquals(_objects[i], new ObjectInputStream(new ByteArrayInputStream(_bytes.toByteArray())).readObject());
        }
    }

    @Test
    public void parseDateFormats() {
        TimeZone _default = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Util.dateC = null; // made again under the time zone of the test
        try {
            // Both forms name the same instant and must give the same milliseconds, whatever the
            // default zone set above.
            assertEquals(784111777000L, Util.parseDate("Sunday, 06-Nov-94 08:49:37 GMT").getTime());
            assertEquals(784111777000L, Util.parseDate("Sun, 06 Nov 1994 08:49:37 GMT").getTime());
            // Without a zone the string still parses. Text that is no date, and null, both give
            // null.
            assertNotNull(Util.parseDate("Sun, 06-Nov-1994 08:49:37"));
            assertNull(Util.parseDate("yesterday"));
            assertNull(Util.parseDate(null));
        } finally {
            // Restored in finally, so a failed assertion does not leave the changed zone behind
            // for other tests.
            TimeZone.setDefault(_default);
        }
    }
}
