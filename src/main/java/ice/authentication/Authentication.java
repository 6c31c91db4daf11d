package ice.authentication;

import java.net.URL;

/**
 * <p>An authentication of one scheme for the requests under one URL.</p>
 * @see AbstractAuthentication
 */
public interface Authentication
{
	/** @return The value of the Authorization header field, or <i>null</i> when there are no credentials. */
	public String getCredentials ();
	/** @return The URL of the request that the server challenged. */
	public URL getRequestUri ();
	/** @return The name of the scheme, which is the name its handler is registered under. */
	public String getScheme ();
}
