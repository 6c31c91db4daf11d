package ice.authentication;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>This abstract implementation of <b>AuthenticationHandler</b> is for use 
 * as a base class by any new concrete implementations. It contains implementations
 * of most of the methods specified in the AuthenticationHandler interface, and 
 * thus does alot of the work necessary for plug and play concrete implementations
 * with the <b>DefaultAuthenticationManager</b>.</p>
 */
public abstract class AbstractAuthenticationHandler implements AuthenticationHandler
{
	/** Mapping of root paths to Authentication instances */
	protected Hashtable authenticationMap;
	/** Manager responsible for this handler */
	protected AuthenticationManager authenticationManager;
	/** Add an Authentication to this handler. */
	public void addAuthentication (Authentication authentication)
	{
		// Keyed by root path, so a second authentication under the same directory replaces the
		// first; a null request URI would fail inside getRootPath.
		if (authentication != null)
			authenticationMap.put (AuthenticationUtils.getRootPath (authentication.getRequestUri ()), authentication);
	}
	/** Removes all Authentications from this handler. */
	public void clearAuthentications ()
	{
		authenticationMap.clear ();
	}
	/** @return An array of all Authentications known by this handler. */
	public Authentication[] getAllAuthentications ()
	{
		// Sized from the map before enumerating; the loop assumes no concurrent add or remove
		// between these two reads.
		Authentication[] _authentications = new Authentication [authenticationMap.size ()];
		Enumeration _elements = authenticationMap.elements ();
		
		for (int i = 0; i < _authentications.length;i++)
			_authentications[i] = (Authentication)_elements.nextElement ();
		
		return _authentications;
	}
	/** @return The AuthenticationManager that instantiated this handler. */
	public AuthenticationManager getAuthenticationManager ()
	{
		return authenticationManager;
	}
	/** Removes the supplied Authentication from this handler. */
	public void removeAuthentication (Authentication authentication)
	{
		// Removal uses the same root-path key as addAuthentication, so any authentication for that
		// directory is removed, not only this instance.
		if (authentication != null)
			authenticationMap.remove (AuthenticationUtils.getRootPath (authentication.getRequestUri ()));
	}
	/** @param authenticationManager The AuthenticationManager that instantiated this handler. */
	public void setAuthenticationManager (AuthenticationManager authenticationManager)
	{
		this.authenticationManager = authenticationManager;
	}
	protected AbstractAuthenticationHandler ()
	{
		authenticationMap = new Hashtable ();
	}
	/**
	 * <p>Subclasses of this class should use this method to find Authentications in the authenticationMap.</p>
	 * @param rootPath Should always be the result of <b>getRootPath (url)</b> 
	 * @param authenticationClass The concrete class of Authentication expected.
	 * @return The located Authentication if found, or <i>null</i>
	 */
	protected Authentication findAuthentication (String rootPath, Class authenticationClass)
	{
		Enumeration _keys = authenticationMap.keys ();
		int _size = authenticationMap.size ();
		Authentication _found = null;
		int _foundLength = -1;
		
		for (int i = 0; i < _size; i++) {
			String _key = (String)_keys.nextElement ();
			
			// The longest matching key wins, so a nested directory's authentication comes before its parent's.
			if (rootPath.startsWith (_key) && _key.length () > _foundLength) {
				Authentication _authentication = (Authentication)authenticationMap.get (_key);
				
				// Entries of another class under a matching key are skipped rather than returned.
				if (authenticationClass.isInstance (_authentication)) {
					_found = _authentication;
					_foundLength = _key.length ();
				} // end of if ()
			} // end of if ()
		} // end of for ()
		
		// Null when no key prefixes rootPath or none match the class.
		return _found;
	}
}
