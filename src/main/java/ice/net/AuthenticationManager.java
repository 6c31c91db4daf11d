/*
 * Keeps Basic and Digest authentications in two tables, one mapping a directory URL to its realm
 * and one mapping the realm to its authentication, and hands NTLM and Negotiate to a delegate
 * manager. extractAuthentication reads server or proxy challenges, reuses a stored entry that fits
 * the request or creates one, fills credentials from the URL user info or from listeners notified
 * with UNKNOWN_INCOMING, and records it. applyAuthentication later returns the entry whose
 * directory is the longest prefix of a new request. The manager subscribes to the delegate only
 * while it has listeners, and the two tables can be saved and loaded in a fixed order.
 */
package ice.net;

import ice.authentication.DefaultAuthenticationManager;
import ice.authentication.basic.BasicAuthentication;
import ice.authentication.digest.DigestAuthentication;
import ice.util.net.HeaderMap.Header;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
     * Authentication Manager.
     */
    public class AuthenticationManager implements ice.authentication.AuthenticationListener {
        /**
         * Holds NTLM and Negotiate entries apart from the two tables; getAllAuthentications merges
         * both sources.
         */
        private ice.authentication.AuthenticationManager authenticationManager;
        private Vector authenticationListenerList = new Vector();
        /**
         * Keyed by realm alone, one entry per realm.
         */
        private Hashtable realmToAuthenticationMap = new Hashtable();
        private Hashtable rootPathToRealmMap = new Hashtable();
        /**
         * Computed once by the static block and copied into each new Digest entry in
         * extractAuthentication.
         */
        private static boolean digestEnabled;

        static {
            // A probe only: the digest object is discarded, and any throwable leaves Digest
            // disabled.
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
         * AuthenticationManager constructor.
         */
        public AuthenticationManager() {
            // NTLM and Negotiate are delegated to a DefaultAuthenticationManager.
            authenticationManager = new DefaultAuthenticationManager();
        }

        /**
         ** Acknowledges the authentication to be used.
         **/
        public void acknowledgeAuthentication(Authentication authentication) {
            if (authentication == null) return;
            // NTLM entries live only in the delegate, not in the two tables.
            if (authentication.getType().equals("NTLM"))
                authenticationManager.addAuthentication((ice.authentication.Authentication) authentication);
            else {
                String realm = authentication.getRealm();
                // An entry with a null realm is ignored.
                if (realm != null) {
                    if (!authentication.isProxyAuth()) {
                        URL requestUrl = authentication.getUrl();
                        // Proxy entries get no directory key, so applyAuthentication never returns
                        // them; they are reachable by realm only.
                        if (requestUrl != null) rootPathToRealmMap.put(getRootPath(requestUrl), realm);
                    }
                    // Replaces any earlier entry with the same realm, even one for another host.
                    realmToAuthenticationMap.put(realm, authentication);
                }
            }
        } // acknowledgeAuthentication

        /**
         * Adds an AuthenticationListener.
         * @param listener ice.net.AuthenticationListener
         */
        public void addAuthenticationListener(AuthenticationListener listener) {
            if (listener != null) {
                // The first listener subscribes this manager to the delegate, so delegate events
                // reach listeners through onAuthenticationEvent; adding the same listener twice
                // makes it notified twice.
                if (authenticationListenerList.size() == 0)
                    authenticationManager.addAuthenticationListener(this);
                authenticationListenerList.addElement(listener);
            } // if
        } // addAuthenticationListener

        /**
         ** Applies to the URL request. If not null is returned the authentication should be added to the request.
         **/
        public synchronized Authentication applyAuthentication(URL requestUrl) {
            String location = requestUrl.toString();
            Authentication found = null;
            int foundLength = -1;

            // the longest root path wins, so a nested directory's authentication comes before its parent's
            for (Enumeration e = rootPathToRealmMap.keys(); e.hasMoreElements();) {
                String rootPath = (String) e.nextElement();
                if (location.startsWith(rootPath) && rootPath.length() > foundLength) {
                    String realm = (String) rootPathToRealmMap.get(rootPath);
                    if (realm != null) {
                        Authentication authentication = (Authentication) realmToAuthenticationMap.get(realm);
                        // appliesTo with proxy false rejects entries for another protocol, host or
                        // port and every proxy entry.
                        if (authentication == null || appliesTo(authentication, requestUrl, false)) {
                            found = authentication;
                            foundLength = rootPath.length();
                        }
                    }
                }
            } // for
            // Null when no directory is a prefix of the request.
            return found;
        } // applyAuthentication

        /**
         * Applies an authentication to the web request.
         */
        public synchronized Authentication applyAuthentication(URL requestUrl, URLConnection urlc) {
            // The connection is not consulted.
            return applyAuthentication(requestUrl);
        } // applyAuthentication

        /**
         * Returns an enumeration of all authentications.
         * @return
         */
        public Enumeration elements() {
            // A copy made at call time, so later changes to the tables do not show in the
            // enumeration.
            Authentication[] authentications = getAllAuthentications();
            Vector vec = new Vector(authentications.length);
            for (int i = 0; i < authentications.length; i++) vec.addElement(authentications[i]);
            return vec.elements();
        }

        /**
         * Extracts the Authentication from the headers of the connection.
         */
        public synchronized Authentication extractAuthentication(URL requestUrl, URLConnection urlc) {
            // Casting null to Header selects that overload; with no given header only the
            // connection's own challenges count.
            return extractAuthentication(requestUrl, urlc, (Header) null);
        } // extractAuthentication

        /**
         * Extracts the Authentication from the given authenticate field value.
         */
        public synchronized Authentication extractAuthentication(URL requestUrl, URLConnection urlc, String authenticateFieldValue) {
            // A raw value is wrapped as WWW-Authenticate, so it is treated as a server challenge,
            // never a proxy one.
            if (authenticateFieldValue == null)
                return extractAuthentication(requestUrl, urlc, (Header[]) null);
            else
                return extractAuthentication(requestUrl, urlc, new Header[]{new Header("WWW-Authenticate", authenticateFieldValue)});
        } // extractAuthentication

        /**
         * Extracts the Authentication from the given authenticate header.
         */
        public synchronized Authentication extractAuthentication(URL requestUrl, URLConnection urlc, Header authenticate) {
            if (authenticate == null)
                return extractAuthentication(requestUrl, urlc, (Header[]) null);
            else
                return extractAuthentication(requestUrl, urlc, new Header[]{authenticate});
        } // extractAuthentication

        /**
         * Extracts an Authentication from the request. Whether they get added to the
         * ice.authentication.AuthenticationManager and notification of listeners is done or not, is up to the implementation.
         **/
        public synchronized Authentication extractAuthentication(URL url, URLConnection urlc, Header[] authenticateHeader) {
            Authentication anAuthentication = null;
            Vector headerList = new Vector();
            int index = 0;
            // Collects every WWW-Authenticate and Proxy-Authenticate field of the response, names
            // matched case-insensitively, in header order.
            if (urlc != null) {
                String headerKey;
                // field 0 may be the status line, whose key is null
                while ((headerKey = urlc.getHeaderFieldKey(index)) != null || index == 0) {
                    if (headerKey != null && (headerKey.equalsIgnoreCase("WWW-Authenticate") || headerKey.equalsIgnoreCase("Proxy-Authenticate")))
                        headerList.addElement(new Header(headerKey, urlc.getHeaderField(index)));
                    ++index;
                } // while
            }
            Header[] authenticateHeaders;
            // Headers from the connection take priority; the passed-in headers are used only when
            // the connection gave none, and with neither the result is null.
            if (headerList.size() != 0) {
                authenticateHeaders = new Header[headerList.size()];
                headerList.copyInto(authenticateHeaders);
            } else {
                if (authenticateHeader == null || authenticateHeader.length == 0) return null;
                authenticateHeaders = authenticateHeader;
            }

            String userName = null, password = null;
            // User info splits at the first ':', e.g. "bob:pw:x" gives user bob and password
            // "pw:x", while "bob" alone leaves the password null.
            String userInfo = url.getUserInfo();
            if (userInfo != null) {
                index = userInfo.indexOf(":");
                if (index != -1) {
                    userName = userInfo.substring(0, index);
                    password = userInfo.substring(index + 1);
                } else
                    userName = userInfo;
            }
            // fetch first supported authentication type
            for (index = 0; index < authenticateHeaders.length; index++) {
                // Lower-cased only to test the scheme; realm and nonce are read from the original
                // value.
                String value = authenticateHeaders[index].getFieldValue().toLowerCase();
                if (value.startsWith("basic")) {
                    // A stored realm whose directory prefixes this URL and whose entry fits the
                    // request is reused as is, without reading the challenge's realm.
                    String realm = findRealm(url, authenticateHeaders[index].getFieldName().equalsIgnoreCase("Proxy-Authenticate"));
                    if (realm != null)
                        anAuthentication = (Authentication) realmToAuthenticationMap.get(realm);
                    else {
                        // extractRealm gives an empty string when the challenge has no quoted
                        // realm.
                        realm = extractRealm(authenticateHeaders[index].getFieldValue());
                        anAuthentication = (Authentication) realmToAuthenticationMap.get(realm);
                        // A same-realm entry for another host, port or protocol, or for the other
                        // of server and proxy, is not reused; the new entry below replaces it in
                        // the realm table.
                        if (anAuthentication != null && !appliesTo(anAuthentication, url, authenticateHeaders[index].getFieldName().equalsIgnoreCase("Proxy-Authenticate")))
                            anAuthentication = null;
                        if (anAuthentication == null) {
                            anAuthentication = new BasicAuthentication(realm, url);
                            anAuthentication.setIsProxyAuth(authenticateHeaders[index].getFieldName().equalsIgnoreCase("Proxy-Authenticate"));
                            // Without URL credentials, listeners run now, on this thread and while
                            // this manager's lock is held, before the entry is stored.
                            if (userName == null)
                                fireAuthenticationEvent(anAuthentication);
                            else {
                                anAuthentication.setUserName(userName);
                                anAuthentication.setPassword(password);
                            }
                            if (!anAuthentication.isProxyAuth())
                                rootPathToRealmMap.put(getRootPath(url), realm);
                            // Stored even when no listener supplied credentials.
                            realmToAuthenticationMap.put(realm, anAuthentication);
                        }
                    }
                    // Only the first Basic or Digest challenge is handled; later headers are
                    // ignored.
                    break;
                } else if (value.startsWith("digest")) {
                    String realm = findRealm(url, authenticateHeaders[index].getFieldName().equalsIgnoreCase("Proxy-Authenticate"));
                    if (realm != null)
                        anAuthentication = (Authentication) realmToAuthenticationMap.get(realm);
                    else {
                        realm = extractRealm(authenticateHeaders[index].getFieldValue());
                        anAuthentication = (Authentication) realmToAuthenticationMap.get(realm);
                        if (anAuthentication != null && !appliesTo(anAuthentication, url, authenticateHeaders[index].getFieldName().equalsIgnoreCase("Proxy-Authenticate")))
                            anAuthentication = null;
                        if (anAuthentication == null) {
                            // An empty realm from extractRealm makes this constructor throw
                            // IllegalArgumentException.
                            anAuthentication = new DigestAuthentication(realm, url);
                            anAuthentication.setIsProxyAuth(authenticateHeaders[index].getFieldName().equalsIgnoreCase("Proxy-Authenticate"));
                            anAuthentication.setDigestEnabled(digestEnabled);
                            // the nonce is case sensitive, so it is taken from the original value
                            anAuthentication.setNonce(extractNonce(authenticateHeaders[index].getFieldValue()));
                            // The request method enters HA2, so a non-null connection must be an
                            // HttpURLConnection here; with no connection the method stays unset.
                            if (urlc != null)
                                anAuthentication.setMethod(((HttpURLConnection) urlc).getRequestMethod());
                            // Without MD5 the entry is marked give-up and no event fires, yet it
                            // is still stored, so later challenges from that directory find it
                            // through findRealm instead of creating another.
                            if (!digestEnabled)
                                anAuthentication.setGiveUp(true);
                            else {
                                if (userName == null)
                                    fireAuthenticationEvent(anAuthentication);
                                else {
                                    anAuthentication.setUserName(userName);
                                    anAuthentication.setPassword(password);
                                }
                            }
                            if (!anAuthentication.isProxyAuth())
                                rootPathToRealmMap.put(getRootPath(url), realm);
                            realmToAuthenticationMap.put(realm, anAuthentication);
                        }
                    }
                    // a known authentication answers the server's current nonce
                    if (anAuthentication != null)
                        anAuthentication.setNonce(extractNonce(authenticateHeaders[index].getFieldValue()));
                    break;
                } else if (value.startsWith("ntlm") || value.startsWith("negotiate")) {
                    // Unlike the Basic and Digest branches, a null result from the delegate moves
                    // on to the next header.
                    anAuthentication = (Authentication) authenticationManager.handleChallenge(authenticateHeaders[index].getFieldValue(), url, authenticateHeaders[index].getFieldName().equalsIgnoreCase("Proxy-Authenticate"));
                    if (anAuthentication != null) break;
                }
            }
            // Null when no header carries a supported scheme or the delegate declined them all.
            return anAuthentication;
        } // extractAuthentication

        /**
         ** Returns an Array of all acknowledged Authentication objects.
         **/
        public synchronized Authentication[] getAllAuthentications() {
            // Delegate entries are cast one by one into this package's type.
            ice.authentication.Authentication[] fromHandlers = authenticationManager.getAllAuthentications();
            Authentication[] handlerAuthentications = new Authentication[fromHandlers.length];
            for (int i = 0; i < handlerAuthentications.length; i++)
                handlerAuthentications[i] = (Authentication) fromHandlers[i];

            // Table entries come first in Hashtable order, then the delegate's.
            Authentication[] authentications = new Authentication[handlerAuthentications.length + realmToAuthenticationMap.size()];
            int counter = 0;
            for (Enumeration e = realmToAuthenticationMap.elements(); e.hasMoreElements();)
                authentications[counter++] = (Authentication) e.nextElement();
            for (int i = 0; i < handlerAuthentications.length; i++)
                authentications[counter++] = handlerAuthentications[i];
            return authentications;
        } // getAllAuthentications

        /**
         * Returns the Authentication for the realm.
         * @param realm java.lang.String
         */
        public Authentication getAuthentication(String realm) {
            // Searches the realm table only, so NTLM entries held by the delegate are not found
            // here.
            return (Authentication) realmToAuthenticationMap.get(realm);
        }

        /**
         ** Implementation of AuthenticationListener interface.
         **/
        public void onAuthenticationEvent(ice.authentication.AuthenticationEvent evt) {
            // Re-fires the delegate's event to this manager's listeners, with this manager as
            // source.
            fireAuthenticationEvent((Authentication) evt.getAuthentication());
        }

        /**
         * Reads the authentications from an ObjectInput, but no listeners.
         * @param objIn java.io.ObjectInput
         */
        public synchronized void readAuthentications(ObjectInput objIn) {
            try {
                // both maps are read before either is replaced, so a failed read keeps the old pair
                Hashtable rootPaths = (Hashtable) objIn.readObject();
                realmToAuthenticationMap = (Hashtable) objIn.readObject();
                rootPathToRealmMap = rootPaths;
            } catch (Exception ex) {
            }
        } // readAuthentications

        /**
         * Removes all AuthenticationListeners.
         */
        public void removeAllAuthenticationListeners() {
            // Also unsubscribes from the delegate, undoing the first-listener subscription in
            // addAuthenticationListener.
            authenticationListenerList.removeAllElements();
            authenticationManager.removeAuthenticationListener(this);
        }

        /**
         ** Removes all known Authentication objects.
         **/
        public void removeAllAuthentications() {
            // Empties the delegate and both tables; listeners stay registered.
            authenticationManager.clearAuthentications();
            rootPathToRealmMap.clear();
            realmToAuthenticationMap.clear();
        } // removeAllAuthentications

        /**
         ** Removes an acknowledged Authentication.
         **/
        public synchronized void removeAuthentication(Authentication authentication) {
            if (authentication == null) return;
            if (authentication.getType().equals("NTLM"))
                authenticationManager.removeAuthentication((ice.authentication.Authentication) authentication);
            else {
                String realm = authentication.getRealm();
                if (realm != null && realmToAuthenticationMap.containsKey(realm))
                    realmToAuthenticationMap.remove(realm);

                // Only the directory of the entry's own URL is unmapped; other directories mapped
                // to the same realm remain but no longer find an entry. A null URL makes
                // getRootPath return null, so nothing is unmapped.
                String rootPath = getRootPath(authentication.getUrl());
                if (rootPath != null && rootPathToRealmMap.containsKey(rootPath))
                    rootPathToRealmMap.remove(rootPath);
            }
        } // removeAuthentication

        /**
         * Removes an acknowledged Authentication, based on the realm.
         */
        public void removeAuthentication(String realm) {
            // Directory keys pointing at this realm remain; findRealm skips them because the realm
            // has no entry.
            realmToAuthenticationMap.remove(realm);
        } // removeAuthentication

        /**
         ** Removes AuthenticationListener.
         **/
        public void removeAuthenticationListener(AuthenticationListener listener) {
            if (listener != null) {
                authenticationListenerList.removeElement(listener);
                if (authenticationListenerList.size() == 0)
                    authenticationManager.removeAuthenticationListener(this);
            }
        } // removeAuthenticationListener

        /**
         ** Removes a bad Authentication.
         **/
        public void removeBadAuthentication(Authentication authentication) {
            // Give-up entries, such as Digest without MD5, are kept, so the next challenge from
            // that directory finds them through findRealm rather than creating and announcing a
            // new one.
            if (authentication == null || authentication.giveUp()) return;
            if (authentication.getType().equals("NTLM"))
                authenticationManager.removeAuthentication((ice.authentication.Authentication) authentication);
            else {
                String realm = authentication.getRealm();
                if (realm != null && realmToAuthenticationMap.containsKey(realm))
                    realmToAuthenticationMap.remove(authentication.getRealm());
                URL requestUrl = authentication.getUrl();
                if (requestUrl != null) {
                    String rootPath = getRootPath(requestUrl);
                    if (rootPathToRealmMap.containsKey(rootPath))
                        rootPathToRealmMap.remove(rootPath);
                }
            }
        } // removeBadAuthentication

        /**
         * Sets an authentication.
         */
        public void setAuthentication(Authentication authentication) {
            // Unlike acknowledgeAuthentication, a non-NTLM entry needs a URL as well as a realm;
            // lacking either, it is ignored.
            if (authentication == null) return;

            if (authentication.getType().equals("NTLM"))
                authenticationManager.addAuthentication((ice.authentication.Authentication) authentication);
            else if (authentication.getLocation() != null && authentication.getRealm() != null) {
                String realm = authentication.getRealm();
                // Proxy entries get no directory key.
                if (!authentication.isProxyAuth())
                    rootPathToRealmMap.put(getRootPath(authentication.getUrl()), realm);
                realmToAuthenticationMap.put(realm, authentication);
            } // else
        } // setAuthentication

        /**
         * Writes the authentications to an ObjectOutput.
         * @param objOut java.io.ObjectOutput
         */
        public synchronized void writeAuthentications(ObjectOutput objOut) {
            try {
                // Root-path table first, then realm table, the order readAuthentications expects;
                // listeners and delegate entries are not written, and failures are swallowed.
                objOut.writeObject(rootPathToRealmMap);
                objOut.writeObject(realmToAuthenticationMap);
            } catch (Exception ex) {
            }
        } // writeAuthentications

        /**
         * Extracts the quoted nonce value from an authenticate header value.
         */
        private String extractNonce(String authenticateValue) {
            // Finds "nonce" case-insensitively, then returns the text between the next two quotes
            // with its case kept, e.g. Digest realm="r", nonce="AbC" gives AbC. Without "nonce"
            // the result is null, and a failed substring is caught and also gives null.
            int index = authenticateValue.toLowerCase().indexOf("nonce");
            if (index != -1) {
                try {
                    index = authenticateValue.indexOf("\"", index);
                    return authenticateValue.substring(index + 1, authenticateValue.indexOf("\"", index + 1));
                } catch (Throwable th) {
                }
            }
            return null;
        } // extractNonce

        /**
         * Extracts the quoted realm value from an authenticate header value.
         */
        private String extractRealm(String authenticateValue) {
            // Same search for "realm", e.g. Basic realm="Intranet" gives Intranet, but the
            // fallback is an empty string instead of null.
            int index = authenticateValue.toLowerCase().indexOf("realm");
            if (index != -1) {
                try {
                    index = authenticateValue.indexOf("\"", index);
                    return authenticateValue.substring(index + 1, authenticateValue.indexOf("\"", index + 1));
                } catch (Throwable th) {
                }
            }
            return "";
        } // extractRealm

        /**
         * Finds the realm of the longest known root path that the URL starts with, whose authentication
         * is still known and belongs to the server (or proxy) of the request.
         * @return java.lang.String
         * @param requestUrl java.net.URL
         * @param proxy whether the challenge came from a proxy
         */
        private String findRealm(URL requestUrl, boolean proxy) {
            String location = requestUrl.toString();
            String found = null;
            int foundLength = -1;
            // Unlike applyAuthentication, directories whose realm has no fitting entry are
            // skipped, so a shorter fitting directory can still win.
            for (Enumeration e = rootPathToRealmMap.keys(); e.hasMoreElements();) {
                String rootPath = (String) e.nextElement();
                if (location.startsWith(rootPath) && rootPath.length() > foundLength) {
                    String realm = (String) rootPathToRealmMap.get(rootPath);
                    Authentication authentication = realm == null ? null : (Authentication) realmToAuthenticationMap.get(realm);
                    if (authentication != null && appliesTo(authentication, requestUrl, proxy)) {
                        found = realm;
                        foundLength = rootPath.length();
                    }
                }
            } // for
            return found;
        } // findRealm

        /**
         * Returns whether the authentication belongs to the server (or proxy) of the request.
         */
        private static boolean appliesTo(Authentication authentication, URL requestUrl, boolean proxy) {
            // A proxy entry matches only proxy challenges and a server entry only server ones.
            if (authentication.isProxyAuth() != proxy) return false;
            // Proxy entries match any request URL.
            if (proxy) return true;
            URL authUrl = authentication.getUrl();
            if (authUrl == null || requestUrl == null) return false;
            int authPort = authUrl.getPort() == -1 ? authUrl.getDefaultPort() : authUrl.getPort();
            int requestPort = requestUrl.getPort() == -1 ? requestUrl.getDefaultPort() : requestUrl.getPort();
            // Protocol and host compare case-insensitively.
            return authUrl.getProtocol().equalsIgnoreCase(requestUrl.getProtocol())
                    && authUrl.getHost().equalsIgnoreCase(requestUrl.getHost())
                    && authPort == requestPort;
        } // appliesTo

        /**
         * Notifies all listeners about an incoming authentication.
         * @param auth ice.net.Authentication
         */
        private void fireAuthenticationEvent(Authentication auth) {
            AuthenticationEvent evt = new AuthenticationEvent(AuthenticationEvent.UNKNOWN_INCOMING, auth, this);

            // Listeners run synchronously in registration order, all receiving the same event
            // object.
            for (int i = 0, s = authenticationListenerList.size(); i < s; i++)
                ((AuthenticationListener) authenticationListenerList.elementAt(i)).onAuthenticationEvent(evt);
        } // fireAuthenticationEvent

        /**
         * Returns the URL of the directory containing the requested file.
         * @return java.lang.String
         * @param requestUrl java.net.URL
         */
        private static String getRootPath(URL requestUrl) {
            URL rootPath = null;
            try {
                // getFile includes any query string.
                String path = requestUrl.getFile();
                if (path == null || path.equals(""))
                    path = "/";
                else if (path.length() > 1) {
                    int index = path.lastIndexOf("/");
                    if (index != path.length() - 1)
                        path = path.substring(0, index + 1);
                } // else if
                rootPath = new URL(requestUrl.getProtocol(), requestUrl.getHost(), requestUrl.getPort(), path);
            } catch (Exception ex) {
            }
            // A null URL or a failed URL build is caught and gives null.
            return rootPath == null ? null : rootPath.toExternalForm();
        } // getRootPath
    } // AuthenticationManager
