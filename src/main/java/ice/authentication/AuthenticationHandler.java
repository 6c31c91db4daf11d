package ice.authentication;

import java.net.URL;

/**
 * <p>Handles the challenges of one authentication scheme and keeps its Authentications.</p>
 * @see AbstractAuthenticationHandler
 */
public interface AuthenticationHandler
{
	/** Add an Authentication to this handler. */
	public void addAuthentication (Authentication authentication);
	/** Removes the supplied Authentication from this handler. */
	public void removeAuthentication (Authentication authentication);
	/** Removes all Authentications from this handler. */
	public void clearAuthentications ();
	/** @return An array of all Authentications known by this handler. */
	public Authentication[] getAllAuthentications ();
	/** @param authenticationManager The AuthenticationManager that instantiated this handler. */
	public void setAuthenticationManager (AuthenticationManager authenticationManager);
	/** @return The AuthenticationManager that instantiated this handler. */
	public AuthenticationManager getAuthenticationManager ();
	/**
	 * @param challenge The challenge less the scheme name, or <i>null</i> when the server sent the name alone.
	 * @param requestUrl The URL whose response carried the challenge.
	 * @param isProxy <i>true</i> if the challenge came from a proxy.
	 * @return The Authentication answering the challenge, or <i>null</i>.
	 */
	public Authentication handleChallenge (String challenge, URL requestUrl, boolean isProxy);
}
