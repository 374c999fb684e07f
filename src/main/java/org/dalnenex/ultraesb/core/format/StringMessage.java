/*
 * Holds text as a payload that is written as UTF-8 bytes and returned as the String itself.
 */
package org.dalnenex.ultraesb.core.format;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * A text payload; toString gives the text
 */
public class StringMessage implements MessageFormat {

    private final String text;

    public StringMessage(String text) {
        this.text = text;
    }

    public void writeTo(OutputStream out) throws IOException {
        // Encodes as UTF-8 whatever the platform default; for example, "é" becomes two bytes.
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    public Serializable asSerializableObject() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
