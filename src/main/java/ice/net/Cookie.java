/*
 * Holds one cookie's attributes and builds cookies from a header string received for a URL. The
 * URL-based constructor supplies the default domain and path, and parseFromString overwrites them
 * with whatever attributes the header carries. A Domain attribute is checked against the URL's
 * host by domainMatches, and a failed check drops the whole cookie. Expiry, session status, last
 * use and size are then read through the remaining methods.
 */
package ice.net;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public class Cookie implements Serializable {
    String name;
    String value;
    String comment;
    String domain;
    int maxAge;
    String path;
    boolean secure;
    Date expires;
    String version;

    /**
     * Holds the length of the whole header string, set only by parseFromString, and stays 0 for
     * cookies built any other way.
     */
    private int size = 0;

    /**
     * Updated only by use(), so it stays 0 until the cookie is first used.
     */
    private long lastAccess;
    private boolean isPrivate = false;

    public Cookie() { }

    Cookie (URL url) {
        version = null;
        comment = null;
        value = null;
        name = null;
        maxAge = 0;
        secure = false;
        expires = null;

        // Defaults to the request host, so a cookie with no Domain attribute belongs to the exact
        // host it came from.
        domain = url.getHost();

        path = url.getFile ();

        // Trims the file part to its directory while keeping the trailing slash, e.g.
        // "/docs/index.html" becomes "/docs/".
        if (!path.endsWith ("/")) {
            int idx;
            idx = path.lastIndexOf ('/');
            if (idx >= 0) {
                path = path.substring (0, idx + 1);
            }
        }
    }

    public Cookie (String nameIn, String valueIn, String commentIn,
		            String domainIn, int maxAgeIn, String pathIn,
		            boolean secureIn, Date expiresIn, String versionIn) {
        name = nameIn;
        value = valueIn;
        comment = commentIn;
        domain = domainIn;
        maxAge = maxAgeIn;
        path = pathIn;
        secure = secureIn;
        expires = expiresIn;
        version = versionIn;
    }

    public String toString() {
        return
	        "Cookie: " + name + "=" + value +
	        "; Comment=" + comment +
	        "; Domain=" + domain +
	        "; Max-Age=" + maxAge +
	        "; Path=" + path +
	        "; Secure=" + secure +
	        "; Version=" + version;
    }

    public static Cookie parseFromString (URL url, String str) {
        String name, val, _path;
        Cookie c = new Cookie(url);
        boolean domainRejected = false;

        // Each ';' token is split at its first '='. A token with no '=', or one starting with '=',
        // becomes a name with an empty value.
        StringTokenizer st = new StringTokenizer(str, ";", false);
        while (st.hasMoreTokens()) {
	        String token = st.nextToken();
	        int idx = token.indexOf('=');
	        if (idx > 0) {
	            name = token.substring(0, idx);
	            val = token.substring(idx+1);
	        } else {
	            name = token;
	            val = "";
	        }

	        name = name.trim();
	        val = val.trim();

	        if (name.equalsIgnoreCase ("comment")) {
	            c.comment = val;
	        } else if (name.equalsIgnoreCase ("domain")) {
	            // An empty Domain keeps the host default, while a Domain that fails domainMatches
	            // rejects the cookie below.
	            if (val.length() != 0) {
	                if (domainMatches(url.getHost(), val)) {
	                    c.domain = val;
	                } else {
	                    domainRejected = true;
	                }
	            }
	        } else if (name.equalsIgnoreCase ("path")) {
                if(val.length() != 0){
    	            c.path = val;
                }
                else{
	                // This fallback drops the trailing slash, unlike the constructor: "/a/b.html"
	                // gives "/a", and "/x" gives "". Math.max keeps substring from getting -1 when
	                // the path has no '/'.
	                _path = url.getPath ();

	                if (!_path.endsWith ("/")) {
	               	    _path = _path.substring (0, Math.max (0, _path.lastIndexOf ("/")));
	                }

	                c.path = _path;
                }
	        } else if (name.equalsIgnoreCase ("version")) {
	            c.version = val;
	        } else if (name.equalsIgnoreCase ("expires")) {
	            // Expires and Max-Age both set expires, so whichever appears later in the string
	            // wins.
	            c.expires = Util.parseDate(val);
	        } else if (name.equalsIgnoreCase ("secure")) {
	            c.secure = true;
	        } else if (name.equalsIgnoreCase ("max-age")) {
	            try {
	                c.maxAge = Integer.parseInt (val);
	                // The 1000L makes the multiplication long, so large ages don't overflow int.
	                // An age of 0 or less gives a time no later than now, so isExpired soon
	                // reports true.
	                c.expires = new Date (System.currentTimeMillis () + (c.maxAge * 1000L));
	            } catch (NumberFormatException e) {
	                // not a number: the attribute is ignored
	            }
	        } else if (name.equalsIgnoreCase ("httponly")) {
                // ignored
	        } else if (c.name == null) {
	            // the first other pair is the cookie; later unknown attributes are ignored
	            c.name = name;
	            c.value = val;
	        }
        }

        // The value is set together with the name and is never null then, so this rejects strings
        // with no name/value pair or with a rejected Domain.
        if (c.name == null || c.value == null || domainRejected) {
	        c = null;
        }

        if (c != null) {
	        c.setSize (str.length());
	    }

        return c;
    }

    private void setSize(int size) {
        this.size = size;
    }

    private static boolean domainMatches(String host, String domain) {
        if (host == null || domain == null) {
            return false;
        }
        String h = host.toLowerCase();
        String d = domain.toLowerCase();
        if (d.startsWith(".")) {
            d = d.substring(1);
        }
        if (d.length() == 0 || h.length() == 0) {
            return false;
        }
        if (h.equals(d)) {
            return true;
        }
        boolean isAddress = h.indexOf(':') >= 0
            || Character.isDigit(h.charAt(h.length() - 1));
        return !isAddress && h.endsWith("." + d);
    }

    public boolean isExpired() {
	// A session cookie (no expiry date) never counts as expired.
	if (expires != null) {
	    return expires.before(new Date());
	} else {
	    return false;
	}
    }

    public boolean isSessionCookie() {
	return (expires == null);
    }

    /**
     * Records the access time for lastUsed and returns the name=value form without attributes.
     */
    public String use() {
	lastAccess = System.currentTimeMillis();
	return name + "=" + value;
    }

    public long lastUsed() {
	return lastAccess;
    }

    public int size() {
	return size;
    }

    public Date expirationDate() {
	// Callers must check isSessionCookie first, because expires is null for session cookies.
	return new Date(expires.getTime());
    }

    public void setExpirationDate(Date expiresIn) {
	expires = expiresIn;
    }

    public String getName() {
      return name;
    }

    public void setName(String nameIn) {
      name = nameIn;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String valueIn) {
        value = valueIn;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String pathIn) {
        path = pathIn;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domainIn) {
        domain = domainIn;
    }

    public boolean getSecure() {
        return secure;
    }

    public void setSecure(boolean secureIn) {
        secure = secureIn;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String commentIn) {
        comment = commentIn;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String versionIn) {
        version = versionIn;
    }

    public int getMaxAge() {
	return maxAge;
    }

    /**
     * Unlike the max-age attribute in parseFromString, this setter leaves expires unchanged.
     */
    public void setMaxAge(int maxAgeIn) {
	maxAge = maxAgeIn;
    }

    public void setPrivate(boolean isPrivateIn) {
        isPrivate = isPrivateIn;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

}
