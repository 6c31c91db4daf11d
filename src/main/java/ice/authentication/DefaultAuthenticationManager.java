package ice.authentication;

import ice.debug.Debug;
import ice.util.Defs;

import java.net.URL;
import java.util.StringTokenizer;

/**
 * <p>A concrete implementation of an <b>AbstractAuthenticationManager</b>.</p>
 * <p>In order to use the <b>NtlmAuthenticationHandler</b>, the
 * system property <b>ice.authentication.ntlm.enabled</b> must be set to <i>true</i>.</p>
 */
public class DefaultAuthenticationManager extends AbstractAuthenticationManager implements AuthenticationManager
{
	/** Creates an <i>DefaultAuthenticationManager</i> and registers the NTLM handler if it is enabled. */
	public DefaultAuthenticationManager ()
	{
		// NTLM is registered only when this property is true at construction time; no other scheme
		// is registered here.
		if (Defs.sysPropertyBoolean ("ice.authentication.ntlm.enabled", false))
			addAuthenticationHandler ("NTLM", "ice.authentication.ntlm.NtlmAuthenticationHandler");
	}
	/**
	 * Main workhorse of the system. When called by a calling user agent,
	 * this method looks up the authentication handler registered for the
	 * scheme named by the first token of the challenge and lets it handle
	 * the rest of the challenge.
	 *
	 * @param challenge The challenge as reported by the server. I.e. 'Basic realm="foo"'
	 * @param requestUrl The URL whose response generated the challenge.
     * @param isProxy _true_ if this is for a proxy server, false otherwise
	 * @return A valid Authentication instance for this authentication challenge
	 * or null if no authentication handler is registered for the scheme.
	 */
	public synchronized Authentication handleChallenge (String challenge, URL requestUrl, boolean isProxy)
	{
		Authentication _authentication = null;
		// A null challenge throws NullPointerException from StringTokenizer.
		StringTokenizer _tokens = new StringTokenizer (challenge);
		
		if (_tokens.hasMoreTokens ()) {
			String _authenticationName = _tokens.nextToken ();
			AuthenticationHandler _authenticationHandler = getAuthenticationHandler (_authenticationName);
			
			if (_authenticationHandler == null) {
				if (Defs.sysPropertyBoolean ("ice.authentication.debug",
						Defs.sysPropertyBoolean ("ice.debug.debug", false)))
					Debug.trace ("No handler found for " + _authenticationName + " " +
					  "authentication");
			} // end of if ()
			else {
				String _challenge = null;
				
				// Assumes exactly one separator after the scheme name: "Basic realm=\"foo\""
				// passes "realm=\"foo\"". Extra leading whitespace would shift the substring.
				if (_tokens.hasMoreTokens ())
					_challenge = challenge.substring (_authenticationName.length () + 1);
				// A challenge with no parameters reaches the handler as null.
				_authentication = _authenticationHandler.handleChallenge (_challenge, requestUrl, isProxy);
			} // end of else
		} // end of if ()
		
		return _authentication;
	}
}
