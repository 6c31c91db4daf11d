/*
 * Runs loopback test servers and reads their streams. start serves every path of a JDK HttpServer
 * with one handler, url builds addresses against its port, and respond sends a UTF-8 reply and
 * closes the exchange. raw instead hands plain accepted sockets to a Conversation on a daemon
 * thread, numbering connections from zero, while readHead and read pull request heads and full
 * bodies off streams.
 */
package ice.net;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Servers on 127.0.0.1 for the tests, and small helpers. */
class Servers {

    /** Serves one connection of a raw server. */
    interface Conversation {
        void serve(Socket socket, int index) throws Exception;
    }

    static HttpServer start(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back through getAddress.
        HttpServer _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", handler);
        _server.start();
        return _server;
    }

    static URL url(HttpServer server, String path) throws IOException {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
    }

    static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] _bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer that no body follows, since 0 would mean a chunked body,
        // so "ok" sends 2 and "" sends -1.
        exchange.sendResponseHeaders(code, _bytes.length == 0 ? -1 : _bytes.length);
        exchange.getResponseBody().write(_bytes);
        exchange.close();
    }

    /** A server that hands each accepted socket to the conversation, on its own thread. */
    static ServerSocket raw(final Conversation conversation) throws IOException {
        final ServerSocket _server = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread _thread = new Thread() {
            public void run() {
                try {
                    for (int i = 0; ; i++) {
                        Socket _socket = _server.accept();
                        try {
                            conversation.serve(_socket, i);
                        } catch (Exception e) {
                            // When a conversation throws, its socket is closed and the loop goes
                            // back to accept the next connection.
                            _socket.close();
                        }
                    }
                } catch (IOException closed) {
                }
            }
        };
        // Daemon, so the accept loop never keeps the JVM alive; closing the returned socket makes
        // accept throw and ends the loop.
        _thread.setDaemon(true);
        _thread.start();
        return _server;
    }

    /** Reads a request's head, up to its empty line. */
    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream _head = new ByteArrayOutputStream();
        int _byte;
        while ((_byte = in.read()) != -1) {
            _head.write(_byte);
            // ISO-8859-1 maps each byte to one char, so the text mirrors the bytes read.
            String _text = _head.toString("ISO-8859-1");
            if (_text.endsWith("\r\n\r\n")) {
                return _text;
            }
        }
        // If the stream ends before a blank line, whatever was read is returned, possibly empty.
        return _head.toString("ISO-8859-1");
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
        byte[] _buffer = new byte[1024];
        int _count;
        while ((_count = in.read(_buffer, 0, _buffer.length)) != -1) {
            _bytes.write(_buffer, 0, _count);
        }
        in.close();
        return _bytes.toString("UTF-8");
    }
}
