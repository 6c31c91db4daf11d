package ice.net;

import java.io.Serializable;
import java.net.URL;

/**
 * Persistent information about the path between two hosts.  This class is
 * analagous to a cookie in that it can be persisted and used later.
 * Applications that want to keep track of static routes should subclass
 * this class.
 *
 */
public abstract class ConnectionRoute implements Serializable {

  /**
     * The last URL that was requested via the route.
     */
  private URL requestedUrl;

  /**
     *  Denotes that the route has not been tested.
     */
  public static final int UNTESTED = 1;

  /**
     * Denotes that the route is known not to work for the requested URL.
     */
  public static final int KNOWN_BAD = 3;

  /**
     * Denotes that the route is known to work for the requested URL.
     */
  public static final int KNOWN_GOOD = 2;

  /**
     * The status of the route.
     */
  private int status = UNTESTED;

  /**
     * Create an instance to be populated by the caller.  This constructor
     * should be invoked by subclasses.
     */
  protected ConnectionRoute() {
    // requestedUrl stays null and status stays UNTESTED until a subclass or caller sets them.
    ;
  }

  /**
     * Compares two Routes for equality. Returns <code>true</code> if both
     * objects have the same Request URL.
     *
     * @param object the object to compare to this one.
     *
     * @return <code>true</code> if the specified object has the same
     * request <code>URL</code> as this one; <code>false</code> otherwise.
     */
  public boolean equals(Object object) {
    // Only the requested URL is compared. Status and subclass type are ignored, and two routes
    // with null URLs are equal.
    if (object instanceof ConnectionRoute) {
      // java.net.URL.equals and hashCode may resolve host names, so both can block on the network.
      return ((requestedUrl != null)
        ? requestedUrl.equals(((ConnectionRoute) object).getRequestedUrl())
        : ((ConnectionRoute) object).getRequestedUrl() == null);
    } else {
      return false;
    }
  }

  /**
     * @return a hash code that routes with the same request URL share.
     */
  public int hashCode() {
    // A null URL hashes to 0, matching how equals treats two null URLs.
    return (requestedUrl != null) ? requestedUrl.hashCode() : 0;
  }

  /**
     * Get the URL being tested by this route.
     *
     * @return the URL requested by the route.
     */
  public final URL getRequestedUrl() {
    return requestedUrl;
  }

  /**
     * Get the status of the route.  <code>UNTESTED, KNOWN_GOOD,
     * KNOWN_BAD</code> are valid values.
     *
     * @return the route's status.
     */
  public int getStatus() {
    return status;
  }

  /**
     * Set the URL requested by the route.
     *
     * @param requestedUrl the URL requested by the connection.
     *
     * @throws IllegalArgumentException if <code>requestedUrl == null</code>.
     */
  public final void setRequestedUrl(URL requestedUrl)
    throws IllegalArgumentException {
    // Once set, the URL cannot be cleared back to null.
    if (requestedUrl == null) {
      throw new IllegalArgumentException("requestedUrl is null");
    }

    this.requestedUrl = requestedUrl;
  }

  /**
     * Set the status of the route.  The following values are valid:
     * <code>UNTESTED, KNOWN_GOOD, KNOWN_BAD</code>
     *
     * @param status the status of the route.
     */
  public void setStatus(int status) {
    checkStatus(status);
    this.status = status;
  }

  /**
     * Check that a specified status is valid.
     *
     * @param status the status to check.
     */
  protected final void checkStatus(int status)
    throws IllegalArgumentException {
    // The three constants form the contiguous range 1 to 3. A new status outside that range needs
    // this check changed.
    if ((status < UNTESTED) || (status > KNOWN_BAD)) {
      throw new IllegalArgumentException("invalid status: " + status);
    }
  }
}
