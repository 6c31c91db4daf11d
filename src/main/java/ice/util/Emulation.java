package ice.util;

/**
 * What the library tells servers about itself.
 */
public class Emulation {

    /**
     * @return the User-Agent sent with every request that does not set its own
     */
    public static String getEmulatedUserAgent() {
        return "Mozilla/5.0 (compatible; ice.net)";
    }
}
