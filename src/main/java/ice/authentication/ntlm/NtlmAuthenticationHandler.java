package ice.authentication.ntlm;

import ice.authentication.AbstractAuthenticationHandler;
import ice.authentication.Authentication;
import ice.authentication.AuthenticationUtils;

import java.net.URL;
import java.util.Base64;

import jcifs.ntlmssp.Type2Message;

/**
 * <p>Handles <i>NTLM</i> challenges. DefaultAuthenticationManager registers it
 * when the system property <b>ice.authentication.ntlm.enabled</b> is <i>true</i>.</p>
 */
public class NtlmAuthenticationHandler extends AbstractAuthenticationHandler
{
	/**
	 * @param challenge <i>null</i> for a bare 'NTLM' challenge, which starts a handshake whose user name and
	 * password the listeners fill in; else the server's Base64 Type 2 message, given to the handshake
	 * started for the URL's root path.
	 * @return The NtlmAuthentication of the handshake, or <i>null</i>.
	 */
	public Authentication handleChallenge (String challenge, URL requestUrl, boolean isProxy)
	{
		// The authentication is added before the listeners are told, so it is already known to
		// this handler when they fill in its user name and password.
		if (challenge == null) {
			NtlmAuthentication _authentication = new NtlmAuthentication (requestUrl);
			
			_authentication.setIsProxyAuthentication (isProxy);
			addAuthentication (_authentication);
			authenticationManager.fireAuthenticationEvent (_authentication);
			return _authentication;
		} // end of if ()
		
		// The Type 2 message is given to the handshake found under the URL's root path; when none
		// is found, null is returned and the challenge is dropped.
		NtlmAuthentication _authentication = (NtlmAuthentication)findAuthentication (
			AuthenticationUtils.getRootPath (requestUrl), NtlmAuthentication.class);
		
		if (_authentication != null) {
			try {
				// Text that is not Base64 or not a Type 2 message gives null instead of an
				// exception.
				_authentication.setChallenge (new Type2Message (Base64.getDecoder ().decode (challenge.trim ())));
			} // end of try
			catch (Exception exception) {
				// not a Type 2 message
				return null;
			} // end of catch
		} // end of if ()
		return _authentication;
	}
}
