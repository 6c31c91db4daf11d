package ice.net;

import java.io.IOException;

/**
 * Thrown when a specified URL can not be found.
 */
public class URLNotFoundException extends IOException {
   public URLNotFoundException(String msg) {
      // The message is passed unchanged to IOException.
      super(msg);
   }
}
