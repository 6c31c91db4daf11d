/*
 * Holds the configuration and shared state for one HTTP session. Debug switches come from system
 * properties, and the other defaults come from the settings classes. The constructor then adds
 * case-insensitive default request headers, an Accept-Language entry for the default locale, a GMT
 * date parser, the configured HTTP version and the persistent-connection limit. getDefaultSession
 * hands out one lazily created instance. The counters, locks, connection table and clean timestamp
 * start empty here for connection bookkeeping.
 */
package ice.net;

import ice.debug.Debug;
import ice.net.proxy.ProxyResolver;
import ice.util.Defs;
import ice.util.Emulation;
import ice.util.alg.HashArray;
import ice.util.alg.IgnoreAsciiCaseComparator;
import ice.util.memory.MemoryManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

class HttpSession {

    /**
     * Versions are stored as integers, 10 for HTTP/1.0 and 11 for HTTP/1.1. HTTPVersion starts at
     * 1.1 until the constructor reads the configured default.
     */
    final int VERSION_1_0 = 10;
    final int VERSION_1_1 = 11;
    int HTTPVersion = VERSION_1_1;

    /**
     * Format in which date values are parsed.
     */
    DateFormat RFC1123Date;


    public final static String VERSION = "v1_4";
    final static String PRODUCT_NAME = "ICEhttp/" + VERSION;
    // ------------- Configuration settings ----------------------------------
    boolean retryBrokenConnections                   =
            HttpURLConnectionSettings.shouldDefaultRetryBrokenConnections();

    Vector  acceptLanguageList                       = new Vector();
    int     soTimeout                                =
            ConnectionManagerSettings.getDefaultSoTimeout();        
    boolean enableNagle                              =
            ConnectionManagerSettings.isDefaultNagleEnabled();     
    boolean verboseRequests                          =
            Defs.sysPropertyBoolean("ice.net.debug.request", false);
    boolean verboseOutgoingRequests                  =
            Defs.sysPropertyBoolean("ice.net.debug.requestheaders", false);
    boolean reportAll                                =
            Defs.sysPropertyBoolean("ice.net.debug.all", false);
    boolean verboseHeaders                           =
            Defs.sysPropertyBoolean("ice.net.debug.responseheaders", false);
    /**
     * Fields initialize in textual order, so reportAll is already set here. ice.net.debug.all
     * therefore also turns on debugMode, and moving this field above reportAll would make it read
     * false.
     */
    boolean debugMode                                =
            Defs.sysPropertyBoolean("ice.net.debug.proxy") | reportAll;
    HashArray defaultRequestProperties               = new HashArray();
    boolean followRedirects                          = true;
    boolean isPersistent                             =
            ConnectionManagerSettings.areDefaultPersistentConnectionsEnabled(); 
    boolean alwaysRevalidate                         =
            CacheManagerSettings.shouldDefaultAlwaysRevalidate();
    final int RETRY_UNDEFINED = 0;
    final int RETRY_TRUE = 1;
    final int RETRY_FALSE = 2;
    final boolean CLOBBER_PERSISTENT = true;

    AuthenticationManager authManager     = null;
    CacheManager          cacheMgr        = null;
    /**
     * The manager receives this session during field initialization, before the constructor body
     * has filled in headers, version or limits.
     */
    ConnectionManager     connectionMgr   = new ConnectionManager(this);
    CookieManager         cookieMgr       = null;
    ProxyResolver         proxyResolver   = null;
    MemoryManager         memoryManager   = null;

    int instancesInUse = 0; //for managing # of open sockets simultaneously
    /**
     * The cap of 4 applies only if the constructor finds a non-negative configured limit.
     * useLimits records whether that happened.
     */
    int maxInstances = 4;

    int CLEAN_INTERVAL = 10000; // clean persistent list every CLEAN_INTERVAL ms.

    boolean useLimits = false;

    Object           instancesLock = new Object();
    Object           cleanLock     = new Object();
    Hashtable        theConnections = new Hashtable();
    long             lastCleanedAt  = 0;

    int persistentConnectionTimeout = ConnectionManagerSettings.getDefaultPersistentConnectionTimeout();

    /**
     * Size of the read buffer.
     */
    int readBufferSize = 4096;

    boolean     ieCookieExpiresForgive = CookieManagerSettings.isDefaultCookieExpirationBufferEnabled();

    /**
     * Prints the product banner unless verbose output is switched off.
     */
    static {
        // With tracing on, the banner goes to the debug trace. Otherwise it prints to standard
        // output unless ice.browser.verbose is set to false, since the property defaults to true.
        if(Debug.trace) {
            Debug.traceAsIs("ICEhttp " + VERSION);
        } else if(Defs.sysPropertyBoolean("ice.browser.verbose", true)) {
            System.out.println("ICEhttp " + VERSION);
            System.out.println("(c) Example Vendor Corp.");
        }
    }

    // --------------------------------------------------------------------------------

    private static HttpSession singletonSession = null;

    /**
     *  create a new session or returns the default singleton session
     */
    public static HttpSession getDefaultSession() {
        // The first call creates the session, and later calls return the stored one.
        if(singletonSession == null)
            singletonSession = new HttpSession();

        return singletonSession;
    }

    /**
     * constructs a new session with default configuration information read from
     * the settings classes.
     */
    public HttpSession() {
        // Set before any header is stored, so names such as "accept" and "Accept" are compared
        // ignoring ASCII case.
        defaultRequestProperties.setComparator(IgnoreAsciiCaseComparator.instance);

        // Only the language of the default locale is used, with an empty country. For example, a
        // default locale of en_US yields a single "en" entry.
        acceptLanguageList.addElement(new Locale(Locale.getDefault().getLanguage(),""));

        // -- set this up for parsing Dates ---
        RFC1123Date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

        // since we expect all dates to be in GMT time zone we can set it here
        RFC1123Date.setTimeZone(TimeZone.getTimeZone("GMT"));
        // ----------------------------------------------------------------------------

        String _httpVersion = HttpURLConnectionSettings.getDefaultHttpVersion();
        // A null or unrecognised version string leaves HTTPVersion at its initial 1.1.
        if (_httpVersion != null) {
                if (_httpVersion.equals("HTTP/1.0"))
                    HTTPVersion = VERSION_1_0;
                else if (_httpVersion.equals("HTTP/1.1"))
                    HTTPVersion = VERSION_1_1;
        }

        defaultRequestProperties.put("Accept", "*/*");

        // The "default" encoding to use.
        defaultRequestProperties.put("Accept-Encoding","gzip");

        // Set "User-Agent" to the right string.
        String _userAgent = Emulation.getEmulatedUserAgent();
        defaultRequestProperties.put("User-Agent", _userAgent);

        int limit = ConnectionManagerSettings.getDefaultMaxPersistentConnections();
        // A negative limit leaves useLimits false and maxInstances at 4. Zero or more enables
        // limits with that maximum, so a configured 6 sets maxInstances to 6.
        if (limit >= 0) {
            useLimits = true;
            maxInstances = limit;
        }
    }
}
