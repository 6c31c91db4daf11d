package ice.net;

/**
 * The request that asks the CacheManager for a cached response.
 */
public interface CacheCallback {

    /**
     * @param key the name of a request header field
     * @return its value, or <code>null</code>
     */
    String getRequestProperty(String key);

    /**
     * Takes one line of a response: the first line is its status line, the
     * others are "Name: value".
     * @param line the line, without its line end
     */
    void parseHeaderLine(String line);
}
