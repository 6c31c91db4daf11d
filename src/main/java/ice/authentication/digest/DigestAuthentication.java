/*
 * Builds the value of an HTTP Digest authorization header for one realm and request URL. It hashes
 * user name, realm and password, then request method and URL path, then both hashes with the
 * server's nonce. A static check decides once per class load whether an MD5 digest object can be
 * made; without one, getCredentials returns a fixed disabled text. The method and nonce must be
 * set before getCredentials, since both enter the hashes.
 */
package ice.authentication.digest;

import ice.authentication.AbstractAuthentication;
import ice.authentication.Authentication;
import ice.net.MyDigest;

import java.net.URL;

public class DigestAuthentication extends AbstractAuthentication implements Authentication {
    /**
     * Shared by all instances; true only when the static block could load ice.net.MyMessageDigest,
     * instantiate it and ask it for MD5 without any throwable.
     */
    private static boolean digestEnabled;
    private String method;
    private String nonce;

    static {
        // A probe only: the digest object made here is discarded, and every catch arm, including
        // the catch-all for errors such as a failed class link, leaves digest disabled.
        try {
            ((MyDigest) Class.forName("ice.net.MyMessageDigest").newInstance())
                    .getInstance("MD5");
            digestEnabled = true;
        } catch (ClassNotFoundException e) {
            digestEnabled = false;
        } catch (InstantiationException e) {
            digestEnabled = false;
        } catch (IllegalAccessException e) {
            digestEnabled = false;
        } catch (Throwable th) {
            digestEnabled = false;
        }
    }

    /**
     * Rejects a null realm or one that is blank after trimming, so "  " fails like ""; the type is
     * set to DIGEST before the check.
     */
    public DigestAuthentication(String realm, URL requestUrl) throws IllegalArgumentException {
        super(requestUrl);
        setType(DIGEST);
        if (realm == null) {
            throw new IllegalArgumentException("realm is null");
        } else if (realm.trim().length() == 0) {
            throw new IllegalArgumentException("realm is empty");
        } else {
            setRealm(realm);
        }
    }

    public String getCredentials() {
        if (!digestEnabled) {
            // This text is returned in place of a header value when the class-load probe found no
            // MD5.
            return "Digest disabled";
        }
        // HA1 input is user:realm:password, e.g. user u, realm r and password p give "u:r:p".
        String STEP_ONE = new StringBuffer().append(userName).append(":").append(realm).append(":").append(password).toString();
        String STEP_TWO = new StringBuffer().append(method).append(":").append(requestUri.getFile()).toString();
        MyDigest STEP_ONE_DIGEST = null;
        MyDigest STEP_TWO_DIGEST = null;
        MyDigest STEP_THREE_DIGEST = null;
        try {
            // A fresh instance per step, each asked for MD5, so the three hashes share no state.
            Class messageDigestClass = Class.forName("ice.net.MyMessageDigest");
            STEP_ONE_DIGEST = ((MyDigest) messageDigestClass.newInstance()).getInstance("MD5");
            STEP_TWO_DIGEST = ((MyDigest) messageDigestClass.newInstance()).getInstance("MD5");
            STEP_THREE_DIGEST = ((MyDigest) messageDigestClass.newInstance()).getInstance("MD5");
        } catch (Throwable th) {
        }
        STEP_ONE_DIGEST.update(STEP_ONE.getBytes());
        // The returned value is not used; the hash is read back from the digest object's text
        // form.
        STEP_ONE_DIGEST.digest();
        String HA1 = extractDigestAsHex(STEP_ONE_DIGEST.toString());
        STEP_TWO_DIGEST.update(STEP_TWO.getBytes());
        STEP_TWO_DIGEST.digest();
        String HA2 = extractDigestAsHex(STEP_TWO_DIGEST.toString());
        // The response hashes HA1:nonce:HA2, so a new nonce from the server gives a new response
        // for the same credentials.
        String STEP_THREE = new StringBuffer().append(HA1).append(":").append(nonce).append(":").append(HA2).toString();
        STEP_THREE_DIGEST.update(STEP_THREE.getBytes());
        STEP_THREE_DIGEST.digest();
        // Lists realm, username, uri (the same path with query used in HA2), nonce and response,
        // in that order.
        return new StringBuffer().append("Digest realm=\"").append(realm).append("\",").append("username=\"").append(userName).append("\",").append("uri=\"").append(requestUri.getFile()).append("\",").append("nonce=\"").append(nonce).append("\",").append("response=\"").append(extractDigestAsHex(STEP_THREE_DIGEST.toString())).append("\"").toString();
    }

    public String getMethod() {
        return method;
    }

    public String getNonce() {
        return nonce;
    }

    public String getScheme() {
        return "Digest";
    }

    public boolean isVolatile() {
        return false;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }
    
    /**
     * Returns the text between the first '<' and the first '>', e.g. "x<ab12>" gives "ab12".
     */
    private String extractDigestAsHex(String hashDigest) {
        int start = hashDigest.indexOf('<') + 1;
        int end = hashDigest.indexOf('>');
        return hashDigest.substring(start, end);
    }
}
