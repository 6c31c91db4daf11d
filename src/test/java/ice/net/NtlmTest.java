/*
 * Checks NTLM authentication in two ways. One test drives DefaultAuthenticationManager with
 * challenge strings alone. The other runs a full handshake against a raw socket server that checks
 * the client's messages with jcifs. serve plays the server side, answering 401 with NTLM until a
 * valid Type 3 arrives, and stores its verdict in failure, which the test reads after the request
 * ends. Each test sets the system property that enables NTLM, and stop clears it.
 */
package ice.net;

import static org.junit.Assert.*;

import ice.authentication.DefaultAuthenticationManager;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import jcifs.ntlmssp.NtlmFlags;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import org.junit.After;
import org.junit.Test;

public class NtlmTest {

    /**
     * A fixed server challenge shared by both tests, so the expected NT response can be computed
     * again on the server side.
     */
    private static final byte[] CHALLENGE = {1, 2, 3, 4, 5, 6, 7, 8};

    private ServerSocket server;
    /**
     * Volatile because serve runs on server threads. It holds the socket that last carried a Type
     * 1, which is compared when a Type 3 comes.
     */
    private volatile Socket handshakeSocket;
    /**
     * Starts as a message, so the test fails unless a Type 3 arrives and passes every check, which
     * sets it to null.
     */
    private volatile String failure = "no Type 3 message";

    @After
    public void stop() throws Exception {
        System.clearProperty("ice.authentication.ntlm.enabled");
        if (server != null) {
            server.close();
        }
    }

    private static void answer(OutputStream out, String status, String authenticate) throws Exception {
        // Every answer has a fixed 4-byte body, so the client can keep reading on the same
        // connection after a 401.
        out.write(("HTTP/1.1 " + status + "\r\n" + (authenticate == null ? "" : "WWW-Authenticate: " + authenticate + "\r\n")
                   + "Content-Length: 4\r\n\r\nbody").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Answers NTLM on each connection, checking that the Type 3 message comes on the socket of the Type 1. */
    private void serve(Socket socket, int index) throws Exception {
        Type2Message _type2 = new Type2Message(NtlmFlags.NTLMSSP_NEGOTIATE_NTLM | NtlmFlags.NTLMSSP_NEGOTIATE_UNICODE, CHALLENGE, null);
        String _head;
        // Handles request after request on one socket until readHead returns an empty head.
        while ((_head = Servers.readHead(socket.getInputStream())).length() != 0) {
            int _index = _head.indexOf("Authorization: NTLM ");
            if (_index == -1) {
                answer(socket.getOutputStream(), "401 Unauthorized", "NTLM");
                continue;
            }
            // Offset 20 skips "Authorization: NTLM " (20 characters) to reach the base64 token,
            // which ends at the line's CRLF.
            byte[] _message = Base64.getDecoder().decode(_head.substring(_index + 20, _head.indexOf("\r\n", _index)));
            // Byte 8 holds the message type after the 8-byte signature. Type 1 is answered with
            // the Type 2 challenge.
            if (_message[8] == 1) {
                handshakeSocket = socket;
                answer(socket.getOutputStream(), "401 Unauthorized", "NTLM " + Base64.getEncoder().encodeToString(_type2.toByteArray()));
                continue;
            }
            Type3Message _type3 = new Type3Message(_message);
            // Checks run in order: the Type 3 must come on the Type 1 socket, its NT response must
            // match one recomputed from the challenge and the test's password, and then the domain
            // and user are compared. The first check that fails names the failure.
            failure = socket != handshakeSocket ? "Type 3 on another connection"
                : !Arrays.equals(Type3Message.getNTResponse(_type2, "secret"), _type3.getNTResponse()) ? "wrong NT response"
                : !"EXAMPLE".equals(_type3.getDomain()) || !"alice".equals(_type3.getUser()) ? "wrong user " + _type3.getDomain() + "\\" + _type3.getUser()
                : null;
            // Success gets 200 with no authenticate header. Any failure gets a bare NTLM 401, so
            // the client can start again.
            answer(socket.getOutputStream(), failure == null ? "200 OK" : "401 Unauthorized", failure == null ? null : "NTLM");
        }
        socket.close();
    }

    @Test
    public void challengeGoesToTheHandshakeOfTheNearestDirectory() throws Exception {
        System.setProperty("ice.authentication.ntlm.enabled", "true");
        DefaultAuthenticationManager _manager = new DefaultAuthenticationManager();
        // A challenge for the outer page, then one for a nested page. The Type 2 for the nested
        // page must reach the nested authentication, the handshake of the nearest directory.
        _manager.handleChallenge("NTLM", new URL("http://example.com/site/page"), false);
        Authentication _nested = (Authentication)_manager.handleChallenge("NTLM", new URL("http://example.com/site/docs/page"), false);
        Type2Message _type2 = new Type2Message(NtlmFlags.NTLMSSP_NEGOTIATE_NTLM, CHALLENGE, null);
        assertSame(_nested, _manager.handleChallenge("NTLM " + Base64.getEncoder().encodeToString(_type2.toByteArray()),
                                                     new URL("http://example.com/site/docs/page"), false));
        // Once the Type 2 has been handled, the handshake no longer reports itself in progress.
        assertFalse(_nested.inProgress());
    }

    @Test
    public void ntlmHandshakeOnOneConnection() throws Exception {
        // NTLM (v1) responses, which the server recomputes from its own challenge
        jcifs.Config.setProperty("jcifs.smb.lmCompatibility", "0");
        server = Servers.raw(new Servers.Conversation() {
            public void serve(Socket socket, int index) throws Exception {
                NtlmTest.this.serve(socket, index);
            }
        });

        System.setProperty("ice.authentication.ntlm.enabled", "true");
        AuthenticationManager _manager = new AuthenticationManager();
        _manager.addAuthenticationListener(new AuthenticationListener() {
            public void onAuthenticationEvent(AuthenticationEvent event) {
                event.getAuthentication().setUserName("EXAMPLE\\alice");
                event.getAuthentication().setPassword("secret");
            }
        });
        HttpURLConnectionSettings _settings = new HttpURLConnectionSettings();
        _settings.setAuthenticationManager(_manager);

        HttpURLConnection _connection = new HttpURLConnection(new URL("http://127.0.0.1:" + server.getLocalPort() + "/site/page"), _settings);
        // A 200 with a null failure means the Type 3 came on the handshake socket with the right
        // response, and the manager kept only one authentication.
        assertEquals(200, _connection.getResponseCode());
        assertNull(failure);
        assertEquals(1, _manager.getAllAuthentications().length);
    }
}
