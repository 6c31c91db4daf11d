package ice.authentication;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.alg.Listeners;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>This abstract class provides a base level implementation of the <b>AuthenticationManager</b> that is
 * expected to be inherited by all concrete implementations of this interface.</p>
 * <p>Each <b>AuthenticationHandler</b> must have a unique String name that is not 
 * subject to change since it is used as a key. It is also recommended that the class of the handler remain
 * static.</p>
 * @see AuthenticationManager
 */
public abstract class AbstractAuthenticationManager implements AuthenticationManager
{
	/** Multicaster for AuthenticationListeners */
	protected Object authenticationListenerSet;
	/** Manages the instantiation and retrieval of authentication handlers by name */
	protected Hashtable authenticationHandlerMap;
	/** Associates authentication handler class names with their specific instance */
	protected Hashtable authenticationHandlerInstanceMap;
	/** Add an Authentication to the handler registered for its scheme. 
	 * @param authentication The authentication to add. */
	public void addAuthentication (Authentication authentication)
	{
		if (authentication != null) {
			// The scheme string is the key into authenticationHandlerMap, so it must equal the
			// name the handler was registered under.
			AuthenticationHandler _authenticationHandler = getAuthenticationHandler (authentication.getScheme ());
			
			if (_authenticationHandler == null) {
				// The specific debug property overrides the general one, which is only the
				// default.
				if (Defs.sysPropertyBoolean ("ice.authentication.debug",
						Defs.sysPropertyBoolean ("ice.debug.debug", false)))
					Debug.trace ("No handler found for " + authentication.getScheme () + " authentication");
				return;
			} // end of if ()
			
			_authenticationHandler.addAuthentication (authentication);
		} // end of if ()
	}
	/** Add an Authentication handler that will be instantiated when needed. 
	 * @param authenticationName The name of the authentication handler that can handle this challenge.
	 * @param className The class name of the concrete authentication handler. */
	public void addAuthenticationHandler (String authenticationName, String className)
	{
		// Blank or null names and class names are silently ignored; a repeated name replaces the
		// earlier class name.
		if (authenticationName != null && authenticationName.trim ().length () != 0 && 
		    className != null && className.trim ().length () != 0)
			authenticationHandlerMap.put (authenticationName, className);
	}
	public void addAuthenticationListener (AuthenticationListener authenticationListener)
	{
		if (authenticationListener != null) {
			// Listener set updates are synchronized; fireAuthenticationEvent reads the field once,
			// without the lock.
			synchronized (this) {
				authenticationListenerSet = Listeners.add (authenticationListenerSet, authenticationListener);
			} // end of synchronized ()
		} // end of if ()
	}
	/** Clear all authentication handlers. */
	public void clearAuthenticationHandlers ()
	{
		authenticationHandlerMap.clear ();
	}
	/** Removes all authentications from all known authentication handlers. */
	public void clearAuthentications ()
	{
		// Only handlers already instantiated are cleared; registered but never used handlers hold
		// nothing.
		Enumeration _authenticationHandlers = authenticationHandlerInstanceMap.elements ();
		
		while (_authenticationHandlers.hasMoreElements ())
			((AuthenticationHandler)_authenticationHandlers.nextElement ()).clearAuthentications ();
	}
	/**
	 * Called internally to notify all AuthenticationListeners of an action.
	 */
	public void fireAuthenticationEvent (Authentication authentication)
	{
		if (authentication == null)
			return;
		
		// Read once: add and remove replace the set rather than change it, so this copy stays whole.
		Object _listenerSet = authenticationListenerSet;
		
		if (_listenerSet != null) {
			AuthenticationEvent _event = new AuthenticationEvent (this, authentication);
			
			// The listener set is either a single listener or an Object array, depending on how
			// many were added.
			if (_listenerSet instanceof Object[]) {
				for (int i = 0; i < ((Object[])_listenerSet).length; i++)
					((AuthenticationListener)((Object[])_listenerSet)[i]).onAuthenticationEvent (_event);
			} // end of if ()
			else
				((AuthenticationListener)_listenerSet).onAuthenticationEvent (_event);
		} // end of if ()
	}
	/** @return An array of all registered Authentications known by all authentication handlers. */
	public Authentication[] getAllAuthentications ()
	{
		// Collects only from instantiated handlers, in Hashtable enumeration order.
		Vector _authenticationList = new Vector ();
		Enumeration _authenticationHandlers = authenticationHandlerInstanceMap.elements ();
		
		while (_authenticationHandlers.hasMoreElements ()) {
			Authentication[] _authentications = ((AuthenticationHandler)_authenticationHandlers.nextElement ()).getAllAuthentications ();
			
			for (int i = 0; i < _authentications.length; i++)
				_authenticationList.addElement (_authentications[i]);
		} // end of while ()
		
		Authentication[] _authentications = new Authentication [_authenticationList.size ()];
		_authenticationList.copyInto (_authentications);
		
		return _authentications;
	}
	/** 
	 * Get the authentication handler that the manager will use when handling the challenge.
	 * Note: It is best to allow the manager to handle this request.
	 * @param authenticationName The name of the authentication handler to return.
	 */
	public AuthenticationHandler getAuthenticationHandler (String authenticationName)
	{
		AuthenticationHandler _authenticationHandler = null;
		// A null authenticationName throws NullPointerException from Hashtable.get.
		String _className = (String)authenticationHandlerMap.get (authenticationName);
		if (_className != null) {
			// Instances are cached by class name, so two scheme names mapped to one class share
			// one handler.
			if (authenticationHandlerInstanceMap.containsKey (_className))
				_authenticationHandler = (AuthenticationHandler)authenticationHandlerInstanceMap.get (_className);
			else {
				// A failed instantiation is not cached, so later calls retry creating it.
				_authenticationHandler = (AuthenticationHandler)Defs.newClassInstance (_className);
				if (_authenticationHandler != null) {
					// The manager is set before caching so the handler is complete when other
					// callers get it.
					_authenticationHandler.setAuthenticationManager (this);
					authenticationHandlerInstanceMap.put (_className, _authenticationHandler);
				} // end of if ()
			} // end of else
		} // end of if ()
		
		return _authenticationHandler;
	}
	public boolean hasAuthenticationListeners ()
	{
		return (authenticationListenerSet != null);
	}
	public void removeAuthentication (Authentication authentication)
	{
		if (authentication != null) {
			AuthenticationHandler _authenticationHandler = getAuthenticationHandler (authentication.getScheme ());
			
			if (_authenticationHandler == null) {
				if (Defs.sysPropertyBoolean ("ice.authentication.debug",
						Defs.sysPropertyBoolean ("ice.debug.debug", false)))
					Debug.trace ("No handler found for " + authentication.getScheme () + " authentication");
				return;
			} // end of if ()
			
			_authenticationHandler.removeAuthentication (authentication);
		} // end of if ()
	}
	public void removeAuthenticationHandler (String authenticationName)
	{
		// Only the name mapping is removed; any cached instance and its authentications stay in
		// authenticationHandlerInstanceMap.
		authenticationHandlerMap.remove (authenticationName);
	}
	public void removeAuthenticationListener (AuthenticationListener authenticationListener)
	{
		if (authenticationListener != null) {
			synchronized (this) {
				authenticationListenerSet = Listeners.remove (authenticationListenerSet, authenticationListener);
			} // end of synchronized ()
		} // end of if ()
	}
	/** Creates an <i>AuthenticationManager</i> with no supported authentication types by default. */
	protected AbstractAuthenticationManager ()
	{
		authenticationHandlerMap = new Hashtable ();
		authenticationHandlerInstanceMap = new Hashtable ();
	}
}
