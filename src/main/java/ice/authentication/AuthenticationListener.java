package ice.authentication;

import java.util.EventListener;

/**
 * <p>Told when an Authentication needs a user name and password.</p>
 */
public interface AuthenticationListener extends EventListener
{
	/**
	 * Called when the event's Authentication needs a user name and password.
	 */
	public void onAuthenticationEvent (AuthenticationEvent event);
}
