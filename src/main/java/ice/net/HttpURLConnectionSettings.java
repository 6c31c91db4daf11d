package ice.net;

import ice.net.proxy.ProxyResolver;
import ice.util.Defs;
import ice.util.Settings;
import ice.util.memory.MemoryManager;

import java.io.Serializable;
import java.util.Locale;
import java.util.Vector;

/**
 * Settings class for HTTP connections. Its static setters alter the default
 * behaviour of all HTTP connections made in current VM.
 *
 */
public class HttpURLConnectionSettings
        implements Serializable, Settings {

    /**
     * The HTTP version used by these settings. This can currently
     * only be "HTTP/1.0" or "HTTP/1.1". It is initialized from
     * {@link #getDefaultHttpVersion}.
     *
     * @see #getDefaultHttpVersion
     * @see #setDefaultHttpVersion
     */
    protected  String httpVersion;

    /**
     * <code>true</code> if broken connections should be automatically retried;
     * <code>false</code> otherwise.
     */
    private boolean retryBrokenConnections;

    private AuthenticationManager authenticationManager;
    private CacheManager cacheManager;
    private ConnectionManager connectionManager;
    private CookieManager cookieManager;
    private ProxyResolver proxyResolver;
    private MemoryManager memoryManager;

    private Vector acceptLanguageList;

    private ice.util.net.HeaderMap requestHeaders = new ice.util.net.HeaderMap();

    private boolean redirectsEnabled;


    private static final String HTTP_VERSION_DEFAULT = "HTTP/1.1";
    private static final String HTTP_VERSION_KEY     = "ice.net.httpVersion";

    private static final boolean REDIRECTS_ENABLED_DEFAULT = true;
    private static final String REDIRECTS_ENABLED_KEY = "ice.net.redirectsEnabled";

    private static final boolean RETRY_BROKEN_CONNECTIONS_DEFAULT = true;
    private static final String  RETRY_BROKEN_CONNECTIONS_KEY     =
        "ice.net.retryBrokenConnections";

    /**
     * Every instance starts from the current VM-wide defaults, so a later change to a default does
     * not reach settings objects that already exist.
     */
    public HttpURLConnectionSettings() {
        initialize();
    }

    /**
     * <p>Retrieves whether redirect is enabled on current VM.</p>
     *
     * <p>The default value is <code>true</code> unless the system property
     * <code>ice.net.redirectsEnabled</code> says otherwise or
     * {@link #setDefaultRedirectsEnabled} is called.</p>
     *
     * @return <code>true</code> the connection is set to follow redirects;
     *         <code>false</code> otherwise.
     *
     */
    public static boolean areDefaultRedirectsEnabled() {
        return Defs.sysPropertyBoolean(REDIRECTS_ENABLED_KEY, REDIRECTS_ENABLED_DEFAULT);
    }

    /**
     * <p>Retrieves whether redirects are enabled for these settings.</p>
     *
     * <p>The initial value is taken from {@link #areDefaultRedirectsEnabled}
     * and can be changed with {@link #setRedirectsEnabled}.</p>
     *
     * @return <code>true</code> the connection is set to follow redirects;
     *         <code>false</code> otherwise.
     *
     */
    public boolean areRedirectsEnabled() {
        return redirectsEnabled;
    }

    /**
     * Overrides equals to provide equality testing between
     * HttpURLConnectionSettings objects. Two HttpURLConnectionSettings objects
     * are equal if each component object is equal.
     *
     * @return true if the components of supplied object are equal to
     *         components of this object, otherwise false
     */
    public boolean equals(Object object) {
        // connectionManager, httpVersion and requestHeaders are dereferenced directly because
        // initialize always sets them and their setters refuse null. The optional managers and
        // the language list go through the null-safe equal helper.
        return ((object instanceof HttpURLConnectionSettings)
                && equal(((HttpURLConnectionSettings)object).acceptLanguageList, acceptLanguageList)
                && equal(((HttpURLConnectionSettings)object).authenticationManager, authenticationManager)
                && equal(((HttpURLConnectionSettings)object).cacheManager, cacheManager)
                && ((HttpURLConnectionSettings)object).connectionManager.equals(connectionManager)
                && equal(((HttpURLConnectionSettings)object).cookieManager, cookieManager)
                && ((HttpURLConnectionSettings)object).httpVersion.equals(httpVersion)
                && equal(((HttpURLConnectionSettings)object).memoryManager, memoryManager)
                && equal(((HttpURLConnectionSettings)object).proxyResolver, proxyResolver)
                && ((HttpURLConnectionSettings)object).redirectsEnabled == redirectsEnabled
                && ((HttpURLConnectionSettings)object).requestHeaders.equals(requestHeaders)
                && ((HttpURLConnectionSettings)object).retryBrokenConnections == retryBrokenConnections);
    }

    /** @return a hash code that equal settings share */
    public int hashCode() {
        return httpVersion.hashCode() ^ connectionManager.hashCode();
    }

    // null-safe comparison for the optional managers
    private static boolean equal(Object first, Object second) {
        // Two nulls compare equal, and a null never equals a non-null value.
        return first == null ? second == null : first.equals(second);
    }



    public Vector getAcceptLanguageList() {
        return acceptLanguageList;
    }

    public AuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public ConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public CookieManager getCookieManager() {
        return cookieManager;
    }

    /**
     * Gives the default HTTP version used for all HTTP connections
     * made in the current VM.  This is "HTTP/1.1" by default, unless
     * a setting is supplied through the system property "ice.net.httpVersion" or
     * the {@link #setDefaultHttpVersion} method is used.
     *
     * @return the default HttpVersion for HTTP connections in the current VM.
     * @see #setDefaultHttpVersion
     */
    public static String getDefaultHttpVersion() {
        return Defs.sysProperty(HTTP_VERSION_KEY, HTTP_VERSION_DEFAULT);
    }

    /**
     * Returns the HTTP version used in this object. This can only
     * be "HTTP/1.0" or "HTTP/1.1". The initial value is
     * the one returned by <code>getDefaultHttpVersion</code>.
     *
     * @return a String that represents the HTTP version tag of the
     *         HttpURLConnection.
     * @see #getDefaultHttpVersion
     * @see #setDefaultHttpVersion
     */
    public String getHttpVersion() {
        return httpVersion;
    }

    public MemoryManager getMemoryManager() {
        return memoryManager;
    }

    public ProxyResolver getProxyResolver() {
        return proxyResolver;
    }

    public ice.util.net.HeaderMap getRequestHeaders() {
        return requestHeaders;
    }


    /**
     * Request headers are cleared before initialize runs, so only the Accept, Accept-Encoding and
     * Accept-Language defaults are written back. Any header added by callers is lost.
     */
    public void resetToDefault() {
        requestHeaders.clear();
        acceptLanguageList = null;
        authenticationManager = null;
        cacheManager = null;
        cookieManager = null;
        memoryManager = null;
        proxyResolver = null;

        initialize();
    }

    public void setAcceptLanguageList(Vector acceptLanguageList) {
        // The list is replaced, and the header refreshed, only when it actually differs from the
        // current one, so repeating the same list does nothing.
        if((this.acceptLanguageList == null && acceptLanguageList != null)
                || (this.acceptLanguageList != null
                && !this.acceptLanguageList.equals(acceptLanguageList))) {
            this.acceptLanguageList = acceptLanguageList;

            // Keeps the Accept-Language request header in step with the stored list.
            HttpURLConnection.updateAcceptLanguage(requestHeaders, this.acceptLanguageList);
        }
    }

    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    public void setConnectionManager(ConnectionManager connectionManager)
        throws IllegalArgumentException {
        // connectionManager is always non-null after construction, which equals and toString rely
        // on.
        if (connectionManager == null) {
            throw new IllegalArgumentException("connectionManager is null");
        }

        this.connectionManager = connectionManager;
    }

    public void setCookieManager(CookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }

    /**
     * Sets the default value of the <code>Http Version</code> field for
     * all HTTP connections made in current Virtual Machine. Can be only
     * "HTTP/1.0" or "HTTP/1.1". If this method is not called, the default
     * value of the <code>HttpVersion</code> field is provided by a system
     * property, if one is available, or "HTTP/1.1" otherwise.
     *
     * @param httpVersion    the new default HTTP version.
     * @exception IllegalArgumentException if <code>httpVersion</code> is
     *        <code>null</code> or not "HTTP/1.0" nor "HTTP/1.1"
     * @see #getDefaultHttpVersion
     * @see #getHttpVersion
     */
    public static void setDefaultHttpVersion(String httpVersion)
        throws IllegalArgumentException {

        // The value is validated before it is stored as a system property, so
        // getDefaultHttpVersion only ever returns an accepted value unless the property was set
        // from outside.
        checkHttpVersion(httpVersion);

        // Only settings objects created after this call pick up the new default. Existing objects
        // keep their own httpVersion.
        Defs.setSystemProperty(HTTP_VERSION_KEY, httpVersion);
    }

    /**
     * <p>Sets the default value indicating whether automatically to redirect
     * requests which return <code>3xx</code> response codes. The default
     * is <code>true</code> if no system property
     * <code>ice.net.redirectsEnabled</code> is specified.</p>
     *
     * @param redirectsEnabled <code>true</code> indicates that requests
     *        returning <code>3xx</code> response codes should be automatically
     *        redirected.
     *
     * @exception SecurityException if a security manager exists and its
     *            <code>checkSetFactory</code> method does not allow changes
     *            to the HttpURLConnection's settings.
     *
     */
    public static void setDefaultRedirectsEnabled(boolean redirectsEnabled)
        throws SecurityException {

        // With no security manager installed, the check passes and the default is always changed.
        checkSet();

        // Stored as the string "true" or "false" so that Defs.sysPropertyBoolean can read it back.
        Defs.setSystemProperty(REDIRECTS_ENABLED_KEY,
                               Boolean.toString(redirectsEnabled));
    }

    /**
     * <p>Sets whether redirects are enabled for these settings.</p>
     *
     * @param redirectsEnabled <code>true</code> if redirects should be
     *        followed; <code>false</code> otherwise.
     *
     * @exception SecurityException if a security manager exists and its
     *            <code>checkSetFactory</code> method does not allow the change.
     *
     */
    public void setRedirectsEnabled(boolean redirectsEnabled)
        throws SecurityException {

        // The same security check as the VM-wide setter applies, even though only this object
        // changes.
        checkSet();

        this.redirectsEnabled = redirectsEnabled;
    }


    /**
     * Replaces the request headers; a <code>null</code> argument is ignored.
     */
    public void setRequestHeaders(ice.util.net.HeaderMap requestHeaders) {
        // Ignoring null keeps requestHeaders non-null for equals, toString and resetToDefault.
        if(requestHeaders != null) {
            this.requestHeaders = requestHeaders;
        }
    }


    /**
     * Sets the default value returned by
     * {@link #shouldDefaultRetryBrokenConnections shouldDefaultRetryBrokenConnections},
     * which is used to initialize {@link #shouldRetryBrokenConnections
     * shouldRetryBrokenConnections} of new settings objects.
     *
     * @param retryBrokenConnections    the new default value
     * @see #setRetryBrokenConnections
     * @see #shouldDefaultRetryBrokenConnections
     * @see #shouldRetryBrokenConnections
     */
    public static void setDefaultRetryBrokenConnections(boolean retryBrokenConnections) {
        Defs.setSystemProperty(RETRY_BROKEN_CONNECTIONS_KEY,
                               Boolean.toString(retryBrokenConnections));
    }

    /**
     * Sets the HTTP version for these settings.
     * This can only be "HTTP/1.0" or "HTTP/1.1".
     *
     * <p>An exception is thrown if any other value is passed to this method.
     *
     * @param httpVersion    The HTTP version: either
     *                          "HTTP/1.0" or "HTTP/1.1".
     * @see #getHttpVersion
     * @see #getDefaultHttpVersion
     * @see #setDefaultHttpVersion
     */
    public void setHttpVersion(String httpVersion)
        throws IllegalArgumentException {

        checkHttpVersion(httpVersion);

        this.httpVersion = httpVersion;
    }

    public void setMemoryManager(MemoryManager memoryManager) {
        this.memoryManager = memoryManager;
    }

    public void setProxyResolver(ProxyResolver proxyResolver) {
        this.proxyResolver = proxyResolver;
    }

    /**
     * Sets whether broken connections should be automatically retried.
     *
     * @param retryBrokenConnections <code>true</code> if broken connections
     *        should be automatically retried; <code>false</code> otherwise.
     * @see #shouldRetryBrokenConnections
     */
    public void setRetryBrokenConnections(boolean retryBrokenConnections) {
        this.retryBrokenConnections = retryBrokenConnections;
    }


    public static boolean shouldDefaultRetryBrokenConnections() {
        return Defs.sysPropertyBoolean(RETRY_BROKEN_CONNECTIONS_KEY,
                                       RETRY_BROKEN_CONNECTIONS_DEFAULT);
    }

    /**
     * Retrieves whether broken connections should be automatically retried.
     * The default is <code>true</code> if the property
     * {@link #shouldDefaultRetryBrokenConnections
     * shouldDefaultRetryBrokenConnections} has the value <code>true</code>.
     *
     * @return <code>true</code> if broken connections should be automatically
     *         retried; <code>false</code> otherwise.
     */
    public boolean shouldRetryBrokenConnections() {
        return retryBrokenConnections;
    }

    public String toString() {
        return (new StringBuffer())
            .append("HttpURLConnectionSettings [")
            .append("authenticationManager: ")
            .append(authenticationManager)
            .append(", ")
            .append("cacheManager: ")
            .append(cacheManager)
            .append(", ")
            .append("connectionManager: ")
            .append(connectionManager)
            .append(", ")
            .append("cookieManager: ")
            .append(cookieManager)
            .append(", ")
            .append("httpVersion: ")
            .append(httpVersion)
            .append(", ")
            .append("memoryManager: ")
            .append(memoryManager)
            .append(", ")
            .append("proxyResolver: ")
            .append(proxyResolver)
            .append(", ")
            .append("redirectsEnabled: ")
            .append(redirectsEnabled)
            .append(", ")
            .append("requestHeaders: ")
            .append(requestHeaders)
            .append(", ")
            .append("retryBrokenConnections: ")
            .append(retryBrokenConnections)
            .append("]").toString();
    }


    protected static void checkHttpVersion(String httpVersion)
        throws IllegalArgumentException {
        // The null check comes first so that the equals calls below never run on null.
        if (httpVersion == null) {
            throw new IllegalArgumentException("httpVersion is null");
        }

        // The comparison is exact and case-sensitive. For example, "http/1.1" is rejected.
        if (!httpVersion.equals("HTTP/1.0")
            && !httpVersion.equals("HTTP/1.1")) {

            throw new IllegalArgumentException("illegal httpVersion: " + httpVersion);
        }
    }

    /**
     * Checks to see if a security manager is installed and that a
     * checkSetFactory() does not trigger a SecurityException.
     *
     * @exception SecurityException      if a security manager exits and
     *            checkSetFactory() triggers an exception
     */
    private static void checkSet()
        throws SecurityException {

        // Without an installed security manager, any caller may change the settings.
        SecurityManager _securityManager = System.getSecurityManager();

        if (_securityManager != null) {
            _securityManager.checkSetFactory();
        }
    }

    private void initialize() {
        {
            // putHeader is used for both defaults, so resetToDefault writes them back after
            // clearing.
            requestHeaders.putHeader("Accept", "*/*");
            requestHeaders.putHeader("Accept-Encoding","gzip");
        }

        {
            // The list is most specific first. For example, locale fr_CA gives [fr_CA, fr], while
            // a locale with no country gives just [fr].
            Vector _acceptLanguageList = new Vector();
            Locale _defaultLocale = Locale.getDefault();
    
            String _languageCode = _defaultLocale.getLanguage();
            String _countryCode = _defaultLocale.getCountry();
    
            if (_countryCode.length() > 0) {
                _acceptLanguageList.addElement(new Locale(_languageCode, _countryCode));
            }

            _acceptLanguageList.addElement(new Locale(_languageCode,""));

            setAcceptLanguageList(_acceptLanguageList);
        }

        {
            // A fresh manager with default settings replaces any manager set earlier, including on
            // reset.
            connectionManager = new ConnectionManager(new ConnectionManagerSettings());
        }

        // These three fields are read from the VM-wide defaults each time initialize runs.
        httpVersion = getDefaultHttpVersion();
        redirectsEnabled = areDefaultRedirectsEnabled();
        retryBrokenConnections = shouldDefaultRetryBrokenConnections();
    }
}
