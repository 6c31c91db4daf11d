package ice.net.proxy;

/**
 * Finds the proxy for a request; the settings hold one.
 */
public interface ProxyResolver {
}
