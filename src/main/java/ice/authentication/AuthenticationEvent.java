package ice.authentication;

import java.util.EventObject;

/**
 * <p>Encapsulates information for an authentication event</p>
 */
public class AuthenticationEvent extends EventObject
{
    private Authentication authentication;
    
	/** @param source The object the authentication event originated from. */
	public AuthenticationEvent (Object source, Authentication authentication) throws IllegalArgumentException
	{
		// EventObject itself rejects a null source.
		super (source);
		
		if (authentication == null)
			throw new IllegalArgumentException ("authentication is null");
		// After the check the authentication is never null.
		this.authentication = authentication;
	} // end of AuthenticationEvent ()
	/** @return The Authentication that was generated or handled. */
	public Authentication getAuthentication ()
	{
	    return authentication;
	} // end of getAuthentication ()
}
