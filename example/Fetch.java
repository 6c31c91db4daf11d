import ice.net.HttpURLConnection;

import java.io.InputStream;
import java.net.URL;

/**
 * Fetches the URL given on the command line through ice.net.HttpURLConnection
 * and prints the status line, the header fields and the body.
 */
public class Fetch {
    public static void main(String[] args) throws Exception {
        HttpURLConnection _connection = new HttpURLConnection(new URL(args[0]));
        // getResponseCode connects first, so the status line and header fields below are read only
        // after the response has arrived.
        _connection.getResponseCode();
        System.out.println(_connection.getResponse().getStartLine());
        // Index 0 is the first header field, not the status line, and the loop stops at the first
        // index that has no field name.
        for (int i = 0; _connection.getHeaderFieldKey(i) != null; i++) {
            System.out.println(_connection.getHeaderFieldKey(i) + ": " + _connection.getHeaderField(i));
        }
        System.out.println();
        InputStream _body = _connection.getInputStream();
        byte[] _bytes = new byte[4096];
        int _count;
        while ((_count = _body.read(_bytes, 0, _bytes.length)) != -1) {
            System.out.write(_bytes, 0, _count);
        }
        _body.close();
        System.out.flush();
    }
}
