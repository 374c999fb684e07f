package org.dalnenex.ultraesb.core.format;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * The payload of a message
 */
public interface MessageFormat {

    /**
     * Writes the payload to the given stream
     * @param out the stream to write to
     * @throws IOException on a write error
     */
    void writeTo(OutputStream out) throws IOException;

    /**
     * @return the payload as a Serializable object
     */
    Serializable asSerializableObject();
}
