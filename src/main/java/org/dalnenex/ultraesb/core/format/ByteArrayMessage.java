/*
 * Wraps a byte array as a payload that is written raw and returned unchanged as its serializable
 * form.
 */
package org.dalnenex.ultraesb.core.format;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * A payload of bytes
 */
public class ByteArrayMessage implements MessageFormat {

    /**
     * The caller's array is kept, not copied.
     */
    private final byte[] bytes;

    public ByteArrayMessage(byte[] bytes) {
        this.bytes = bytes;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(bytes);
    }

    public Serializable asSerializableObject() {
        return bytes;
    }
}
