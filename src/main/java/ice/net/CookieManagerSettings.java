package ice.net;

import ice.util.Defs;

/**
 * Defaults for cookie handling, from system properties.
 */
public class CookieManagerSettings {

    /**
     * The system property read on each call to isDefaultCookieExpirationBufferEnabled.
     */
    private static final String COOKIE_EXPIRATION_BUFFER_ENABLED_KEY =
        "ice.net.cookieExpirationBufferEnabled";

    private static final boolean COOKIE_EXPIRATION_BUFFER_ENABLED_DEFAULT = false;

    /**
     * @return whether cookie expiration times are given a buffer by default
     */
    public static boolean isDefaultCookieExpirationBufferEnabled() {
        // Read on each call, so a property set later still takes effect; when it is absent the
        // default is false.
        return Defs.sysPropertyBoolean(COOKIE_EXPIRATION_BUFFER_ENABLED_KEY,
            COOKIE_EXPIRATION_BUFFER_ENABLED_DEFAULT);
    }
}
