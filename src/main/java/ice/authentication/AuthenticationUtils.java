package ice.authentication;

import java.net.URL;

/**
 * <p>This class is intended to be a repository for static methods and
 * fields needed by various compoonents, handlers, and others within the Authentication
 * subsystem of ice.</p>
 */
public class AuthenticationUtils 
{
	public static String getRootPath (URL url) 
	{
		URL _url = null;
		
		try {
			// A null url throws here, and the empty catch then leaves _url null, so the return
			// throws NullPointerException.
			String _path = url.getFile ();
			
			if (_path == null || _path.equals (""))
				_path = "/";
			else
				if (_path.length () > 1) {
					int _index = _path.lastIndexOf ("/");
					
					// Trims everything after the last slash: "/a/b/page.html" becomes "/a/b/";
					// "/a/b/" stays unchanged.
					if (_index != (_path.length () - 1))
						_path = _path.substring (0, _index + 1);
				}
			
			_url = new URL (url.getProtocol (), url.getHost (), url.getPort (), _path);
		} // end of try
		catch (Exception exception) {
		} // end of catch
		
		return _url.toExternalForm ();
	}
}
