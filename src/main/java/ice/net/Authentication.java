/*
 * Holds the realm, credentials, request URL and status flags of one server or proxy
 * authentication, and turns them into an authorization header value. getAuthString picks the
 * encoding by type: Basic base64-encodes user:password, Digest hashes credentials, method, URL
 * path and nonce with MD5, and NTLM yields null. The confirmed, give-up and proxy flags are only
 * stored here for callers to read. setDigestEnabled is package-private, so only ice.net code can
 * switch Digest off.
 */
package ice.net;

import ice.util.encoding.Base64;

import java.io.Serializable;
import java.net.URL;

    public class Authentication implements Serializable {
        /**
         * Type codes accepted by setType; any other value falls back to BASIC.
         */
        public static final int BASIC = 0;
        public static final int DIGEST = 1;
        public static final int NTLM = 2;

        private String realm;
        private String userName;
        private String password;
        private boolean confirmed;
        /**
         * Set when no credentials should be tried, such as Digest without MD5;
         * AuthenticationManager.removeBadAuthentication leaves such an entry in place.
         */
        private boolean giveUp;
        private URL requestUri;
        /**
         * Marks an entry made from a Proxy-Authenticate challenge; the manager matches proxy
         * entries without comparing host or port.
         */
        private boolean isProxyAuthentication;
        /**
         * Digest hashing reads both method and nonce, so they must be set before getAuthString.
         */
        private String method;
        private String nonce;
        private int type = BASIC;
        /**
         * Defaults to true; only setDigestEnabled changes it.
         */
        private boolean digestEnabled = true;

        public Authentication(URL url) {
            requestUri = url;
        }

        public String getAuthString() {
            String authString = null;
            switch (type) {
                case BASIC:
                    // Example: user u and password p encode the text "u:p"; a null user or
                    // password is appended as the word null.
                    authString = new StringBuffer().append("Basic ").append(Base64.encode(new StringBuffer().append(userName).append(":").append(password).toString())).toString();
                    break;
                case DIGEST:
                    if (!digestEnabled) {
                        authString = "Digest disabled";
                    } else {
                        // HA1 input user:realm:password.
                        String STEP_ONE = new StringBuffer().append(userName).append(":").append(realm).append(":").append(password).toString();
                        // HA2 input method:path, with getFile keeping any query string.
                        String STEP_TWO = new StringBuffer().append(method).append(":").append(requestUri.getFile()).toString();
                        MyDigest STEP_ONE_DIGEST = null;
                        MyDigest STEP_TWO_DIGEST = null;
                        MyDigest STEP_THREE_DIGEST = null;
                        try {
                            // Each step gets its own instance asked for MD5.
                            Class messageDigestClass = Class.forName("ice.net.MyMessageDigest");
                            STEP_ONE_DIGEST = ((MyDigest) messageDigestClass.newInstance()).getInstance("MD5");
                            STEP_TWO_DIGEST = ((MyDigest) messageDigestClass.newInstance()).getInstance("MD5");
                            STEP_THREE_DIGEST = ((MyDigest) messageDigestClass.newInstance()).getInstance("MD5");
                        } catch (Throwable th) {
                        }
                        STEP_ONE_DIGEST.update(STEP_ONE.getBytes());
                        STEP_ONE_DIGEST.digest();
                        // The hex is cut from the digest object's text form between '<' and '>' by
                        // extractDigestAsHex.
                        String HA1 = extractDigestAsHex(STEP_ONE_DIGEST.toString());
                        STEP_TWO_DIGEST.update(STEP_TWO.getBytes());
                        STEP_TWO_DIGEST.digest();
                        String HA2 = extractDigestAsHex(STEP_TWO_DIGEST.toString());
                        // Response input HA1:nonce:HA2, so a new server nonce changes the
                        // response.
                        String STEP_THREE = new StringBuffer().append(HA1).append(":").append(nonce).append(":").append(HA2).toString();
                        STEP_THREE_DIGEST.update(STEP_THREE.getBytes());
                        STEP_THREE_DIGEST.digest();
                        authString = new StringBuffer().append("Digest realm=\"").append(realm).append("\",").append("username=\"").append(userName).append("\",").append("uri=\"").append(requestUri.getFile()).append("\",").append("nonce=\"").append(nonce).append("\",").append("response=\"").append(extractDigestAsHex(STEP_THREE_DIGEST.toString())).append("\"").toString();
                    }
                    break;
            }
            // NTLM matches no case, so the result stays null for that type.
            return authString;
        }

        public String getLocation() {
            // With no URL the location is null.
            return requestUri == null ? null : requestUri.toString();
        }

        public String getMethod() {
            return method;
        }

        public String getNonce() {
            return nonce;
        }

        public String getPassword() {
            return password;
        }

        public String getRealm() {
            return realm;
        }

        /**
         * Gives the scheme name that the manager compares against, e.g. "NTLM" routes an entry to
         * its delegate.
         */
        public String getType() {
            switch (type) {
                case BASIC:
                    return "Basic";
                case DIGEST:
                    return "Digest";
                case NTLM:
                    return "NTLM";
            }
            return "Basic";
        }

        public URL getUrl() {
            return requestUri;
        }

        public String getUserName() {
            return userName;
        }

        public boolean giveUp() {
            return giveUp;
        }

        public boolean inProgress() {
            return false;
        }

        public boolean isConfirmed() {
            return confirmed;
        }

        public boolean isProxyAuth() {
            return isProxyAuthentication;
        }

        public boolean isVolatile() {
            return false;
        }

        public void setConfirmed(boolean confirmed) {
            this.confirmed = confirmed;
        }

        public void setGiveUp(boolean giveUp) {
            this.giveUp = giveUp;
        }

        public void setIsProxyAuth(boolean isProxyAuth) {
            this.isProxyAuthentication = isProxyAuth;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public void setNonce(String nonce) {
            this.nonce = nonce;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setRealm(String realm) {
            this.realm = realm;
        }

        public void setType(int type) {
            // Out-of-range codes become BASIC, e.g. setType(5) or setType(-1) stores 0, so type
            // stays within 0 to 2.
            this.type = (type < BASIC || type > NTLM) ? BASIC : type;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String toString() {
            // Lists realm, URL and user name, but not the password.
            return new StringBuffer().append("Authentication ").append(realm).append(" ").append(requestUri).append(" ").append(userName).toString();
        }

        /**
         * When false, getAuthString returns the disabled text for Digest instead of hashing.
         */
        void setDigestEnabled(boolean digestEnabled) {
            this.digestEnabled = digestEnabled;
        }

        /**
         * Returns the text between the first '<' and the first '>', e.g. "x<ab12>" gives "ab12".
         */
        private String extractDigestAsHex(String hashDigest) {
            int start = hashDigest.indexOf('<') + 1;
            int end = hashDigest.indexOf('>');
            return hashDigest.substring(start, end);
        } // extractDigestAsHex
    } // Authentication
