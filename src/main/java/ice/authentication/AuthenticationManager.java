package ice.authentication;

import java.net.URL;

/**
 * <p>Hands each challenge to the handler registered for its scheme, and tells
 * its listeners when an Authentication needs a user name and password.</p>
 * @see AbstractAuthenticationManager
 */
public interface AuthenticationManager
{
	/** Add an Authentication to the handler registered for its scheme. */
	public void addAuthentication (Authentication authentication);
	/** Removes an Authentication from the handler registered for its scheme. */
	public void removeAuthentication (Authentication authentication);
	/** Removes all authentications from all known authentication handlers. */
	public void clearAuthentications ();
	/** @return An array of all Authentications known by all authentication handlers. */
	public Authentication[] getAllAuthentications ();
	/**
	 * Listeners added here are told by fireAuthenticationEvent whenever an Authentication needs a
	 * user name and password before it can answer a challenge.
	 */
	public void addAuthenticationListener (AuthenticationListener authenticationListener);
	/**
	 * Takes back a listener added with addAuthenticationListener, so later events no longer reach
	 * it.
	 */
	public void removeAuthenticationListener (AuthenticationListener authenticationListener);
	/** Notifies all AuthenticationListeners of an Authentication that needs credentials. */
	public void fireAuthenticationEvent (Authentication authentication);
	/**
	 * @param challenge The challenge as reported by the server. I.e. 'NTLM'
	 * @param requestUrl The URL whose response generated the challenge.
	 * @param isProxy <i>true</i> if this is for a proxy server, false otherwise
	 * @return An Authentication for the challenge, or <i>null</i> if no handler takes it.
	 */
	public Authentication handleChallenge (String challenge, URL requestUrl, boolean isProxy);
}
