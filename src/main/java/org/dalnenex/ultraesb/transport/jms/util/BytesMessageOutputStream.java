/*
 * Adapts a JMS BytesMessage to the OutputStream API, so code that writes to streams can fill the
 * message body. Each write goes straight to the message and adds to a running byte count that
 * getLength returns. JMS failures are rethrown as IOException, since OutputStream lets write throw
 * nothing else.
 */
package org.dalnenex.ultraesb.transport.jms.util;

import java.io.IOException;
import java.io.OutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/**
 * Writes into the body of a JMS BytesMessage, counting the bytes written
 */
public class BytesMessageOutputStream extends OutputStream {

    private final BytesMessage message;

    private long length = 0;

    public BytesMessageOutputStream(BytesMessage message) {
        this.message = message;
    }

    @Override
    public void write(int b) throws IOException {
        try {
            message.writeByte((byte) b);
        } catch (JMSException e) {
            throw new IOException("Error writing to the JMS bytes message", e);
        }
        // Counted only after the message took the byte, so a failed write leaves the length
        // unchanged.
        length++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            message.writeBytes(b, off, len);
        } catch (JMSException e) {
            throw new IOException("Error writing to the JMS bytes message", e);
        }
        // The whole range len is added, because writeBytes either takes all of it or throws.
        length += len;
    }

    /**
     * @return the count of bytes written so far
     */
    public long getLength() {
        return length;
    }
}
