/*
 * Serves a URL from a class resource: only the last path segment is kept and looked up under
 * resources, and the type is always image/gif.
 */
package ice.net.doc;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class DocConnection extends URLConnection {
    protected DocConnection(URL url) {
	 super(url);
	 this.url = url;
    }

    public void connect() throws IOException {
    }

    public String getContentType() {
	return "image/gif";
    }

    synchronized public InputStream getInputStream() throws IOException {
      String file = url.getFile();

      //treat windows backslash like unix slash
      file = file.replace('\\', '/');
      //take only the rightmost part
      int lastslash = file.lastIndexOf("/");

      //Require a slash
      if (lastslash < 0) {
	  throw new IOException("Can not locate " + url);
      }
      // For example /a/b/icon.gif becomes resources/icon.gif, resolved relative to this class's
      // package.
      file = "resources"+file.substring(lastslash);
      InputStream is = getClass().getResourceAsStream(file);
      if (is == null) {
        throw new IOException("Can not locate +"+url);
      }
      return is;
   }
}
