package ice.net;

/**
 * Keeps the cookies of a session; the settings hold one.
 */
public class CookieManager {
}
