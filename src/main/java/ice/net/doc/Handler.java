package ice.net.doc;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The document handler for opening local documentation resources as URLs.
 *
 * This is very much the same as URLs for classes or jar files in that we are using
 * the resources system to get back the content (i.e., only readonly resources).
 */

public class Handler extends URLStreamHandler {

   /**
    * Each call returns a new read-only connection that loads the resource from the classpath and
    * makes no network access.
    */
   synchronized public URLConnection openConnection(URL url)  throws IOException {
        return new DocConnection(url);
   }

}
