package ice.authentication;

import java.io.Serializable;
import java.net.URL;

/**
 * <p>Standard implementation of an <b>Authentication</b>.</p> 
 * <p>Methods <b>isVolatile</b> and <b>getScheme</b> are not implemented and  must be overridden
 * in order to provide correct information to the <b>AuthenticationManager</b>.</p>
 * @see Authentication
 */
public abstract class AbstractAuthentication extends ice.net.Authentication implements Authentication, Serializable 
{
	/** Flag set by the handler to indicate that authentication has been cancelled */
	protected boolean cancelled;
	/** Flag set by the user agent to indicate that authentication was successful */
	protected boolean confirmed;
	/** If the authentication applies to a proxy */
	protected boolean isProxyAuthentication;
	/** The password associated with this authentication */
	protected String password;
	/** The realm of this authentication */
	protected String realm;
	/** The URI the authentication request was for */
	protected URL requestUri;
	/** The username associated with this authentication */
	protected String userName;
	/**
	 * @return The credentials to send to the server.
	 */
	public String getAuthString () 
	{
		// Delegates to getCredentials, so the value sent is whatever the concrete scheme builds;
		// it may be null when no credentials are set.
		return getCredentials ();
	}
	public String getLocation ()
	{
		// Throws NullPointerException if no request URI has been stored.
		return getRequestUri ().toString ();
	}
	public String getPassword () 
	{
		return password;
	}
	public String getRealm () 
	{
		return realm;
	}
	public URL getRequestUri ()
	{
		return requestUri;
	}
	public URL getUrl ()
	{
		return getRequestUri ();
	}
	public String getUserName () 
	{
		return userName;
	}
	public boolean giveUp ()
	{
		// Giving up and cancelling share the single cancelled flag, so setGiveUp and setCancelled
		// are interchangeable.
		return isCancelled ();
	}
	public boolean inProgress ()
	{
		// Always false here; this class never reports an exchange still in progress.
		return false;
	}
	public boolean isCancelled () 
	{
		return cancelled;
	}
	public boolean isConfirmed () 
	{
		return confirmed;
	}
	public boolean isProxyAuth ()
	{
		// Alias of isProxyAuthentication, kept in step through the same field.
		return isProxyAuthentication ();
	}
	public boolean isProxyAuthentication () 
	{
		return isProxyAuthentication;
	}
	public void setCancelled (boolean cancelled) 
	{
		this.cancelled = cancelled;
	}
	public void setConfirmed (boolean confirmed) 
	{
		this.confirmed = confirmed;
	}
	public void setGiveUp (boolean cancelled)
	{
		setCancelled (cancelled);
	}
	public void setIsProxyAuth (boolean isProxyAuthentication)
	{
		setIsProxyAuthentication (isProxyAuthentication);
	}
	public void setIsProxyAuthentication (boolean isProxyAuthentication) 
	{
		this.isProxyAuthentication = isProxyAuthentication;
	}
	public void setPassword (String value) 
	{
		password = value;
	}
	public void setRealm (String value) 
	{
		realm = value;
	}
	public void setRequestUri (URL value)
	{
		requestUri = value;
	}
	public void setUserName (String value) 
	{
		userName = value;
	}
	/** @param requestUri URL is stored for retrieval */
	protected AbstractAuthentication (URL requestUri)
	{
		// The base class receives the URL first; the local copy below backs getRequestUri and
		// getLocation.
		super (requestUri);
		
		// Calls an overridable setter from the constructor, so a subclass override runs before the
		// subclass's own fields are initialised.
		setRequestUri (requestUri);	
	}

}
