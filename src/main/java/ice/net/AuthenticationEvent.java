/*
 * Carries an Authentication and an int type from its source; AuthenticationManager fires it with
 * UNKNOWN_INCOMING when a challenge creates an entry needing credentials.
 */
package ice.net;

import java.util.EventObject;

public class AuthenticationEvent extends EventObject {
    public static final int UNKNOWN_INCOMING = 1;
    private int eventType;
    private Authentication authentication;

    public AuthenticationEvent(int type, Authentication theAuthentication, Object source) {
        super(source);
        eventType = type;
        authentication = theAuthentication;
    }

    public int getType() {
        return eventType;
    }

    public Authentication getAuthentication() {
        return authentication;
    }
}
