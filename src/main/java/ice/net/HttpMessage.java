package ice.net;

import ice.util.net.HeaderMap;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP message: its start line, its header fields and its entity body.
 */
public abstract class HttpMessage extends HeaderMap {

    /**
     * The entity body of a message.
     */
    public static class EntityBody implements Serializable {
        /**
         * Held as given, not copied.
         */
        private byte[] bytes;

        /**
         * @param bytes the body
         */
        public EntityBody(byte[] bytes) {
            this.bytes = bytes;
        }

        /** @return the body */
        public byte[] getBytes() {
            return bytes;
        }
    }

    private EntityBody entityBody;

    /** @return the entity body, or <code>null</code> */
    public EntityBody getEntityBody() {
        return entityBody;
    }

    /** @param entityBody the entity body */
    public void setEntityBody(EntityBody entityBody) {
        this.entityBody = entityBody;
    }

    /** @return the request line or status line */
    public abstract String getStartLine();

    /**
     * @return the message as it goes on the wire: the start line, the header
     * fields, an empty line and the body
     */
    public byte[] getBytes() {
        // Fields go out in their stored order; repeated names each get their own line.
        StringBuffer _head = new StringBuffer(getStartLine()).append("\r\n");
        for (int i = 0; i < getHeaderCount(); i++) {
            _head.append(getFieldName(i)).append(": ").append(getFieldValue(i)).append("\r\n");
        }
        _head.append("\r\n");
        ByteArrayOutputStream _bytes = new ByteArrayOutputStream();
        // ISO-8859-1 turns each char into one byte; chars outside it become '?'.
        byte[] _headBytes = _head.toString().getBytes(StandardCharsets.ISO_8859_1);
        _bytes.write(_headBytes, 0, _headBytes.length);
        // Content-Length is not added here; the caller sets it, as exchange does.
        if (entityBody != null) {
            _bytes.write(entityBody.getBytes(), 0, entityBody.getBytes().length);
        }
        return _bytes.toByteArray();
    }
}
