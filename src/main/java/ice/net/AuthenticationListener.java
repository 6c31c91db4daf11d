/*
 * Callback that AuthenticationManager invokes for each fired AuthenticationEvent.
 */
package ice.net;

import java.util.EventListener;

public interface AuthenticationListener extends EventListener {
    void onAuthenticationEvent(AuthenticationEvent evt);
}
