package ice.authentication.ntlm;

import ice.authentication.AbstractAuthentication;
import ice.authentication.Authentication;

import java.net.URL;
import java.util.Base64;

import jcifs.ntlmssp.NtlmMessage;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/**
 * <p>Encapsulates an <i>NTLM</i> authentication: a handshake of a Type 1 message
 * from the client, the server's Type 2 challenge, and the Type 3 message answering it.</p>
 * <p>A user name of the form <i>DOMAIN\\user</i> gives the domain.</p>
 */
public class NtlmAuthentication extends AbstractAuthentication implements Authentication
{
	/** The server's challenge, once it has come */
	private transient Type2Message challenge;

	/** @param requestUrl the URI which initiated the authentication request */
	public NtlmAuthentication (URL requestUrl)
	{
		super (requestUrl);
		setType (NTLM);
	}
	/** @return "NTLM " and the Base64 Type 1 message before a challenge, the Type 3 message answering it after. */
	public String getCredentials ()
	{
		String _domain = null;
		String _user = userName;
		// A name with no backslash, or no name at all, leaves the domain null and the user as
		// given; "EXAMPLE\name" gives domain "EXAMPLE" and user "name".
		int _slash = userName == null ? -1 : userName.indexOf ('\\');
		
		if (_slash != -1) {
			_domain = userName.substring (0, _slash);
			_user = userName.substring (_slash + 1);
		} // end of if ()
		// The Type 1 message carries only the domain; once setChallenge has given the Type 2
		// message, the Type 3 message answers it with the user and password.
		NtlmMessage _message = (challenge == null ?
			new Type1Message (Type1Message.getDefaultFlags (), _domain, null) :
			new Type3Message (challenge, password, _domain, _user, null, 0));
		
		return "NTLM " + Base64.getEncoder ().encodeToString (_message.toByteArray ());
	}
	public String getScheme ()
	{
		return "NTLM";
	}
	/** @return <i>true</i> until the server's challenge has come. */
	public boolean inProgress ()
	{
		// Only the server's challenge ends the handshake's first step.
		return challenge == null;
	}
	/** @param challenge The server's Type 2 message. */
	void setChallenge (Type2Message challenge)
	{
		this.challenge = challenge;
	}
}
