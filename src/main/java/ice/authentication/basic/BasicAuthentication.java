package ice.authentication.basic;

import ice.authentication.AbstractAuthentication;
import ice.authentication.Authentication;
import ice.util.encoding.Base64;

import java.net.URL;

/**
 * <p>Encapsulates a <i>basic</i> authentication</p>
 */
public class BasicAuthentication extends AbstractAuthentication implements Authentication
{
	/**
	 * @param realm The realm of this authentication.
	 * @param requestUrl the URI which initiated the authentication request
 	 * @throws IllegalArgumentException If realm is null
	 */
	public BasicAuthentication (String realm, URL requestUrl) throws IllegalArgumentException
	{
		super (requestUrl);
		
		// Set before the realm check, so the type is assigned even when the constructor then
		// throws.
		setType (BASIC);
		
		if (realm == null)
			throw new IllegalArgumentException ("realm is null");
		setRealm (realm);
	}
	/** @return If username and password are not null and not empty, the base64 encoded credentials as specified in HTTP 1.1. */	
	public String getCredentials ()
	{
		// Whitespace-only username or password counts as empty and yields null, meaning no
		// credentials are sent.
		return (userName != null && userName.trim ().length () != 0 && password != null && password.trim ().length () != 0 ?
			"Basic " + Base64.encode (userName + ":" + password) : null);
	}
	public String getScheme ()
	{
		// Must match the name the Basic handler is registered under in the manager.
		return "Basic";
	}
	public boolean isVolatile ()
	{
		return false;
	}
}
