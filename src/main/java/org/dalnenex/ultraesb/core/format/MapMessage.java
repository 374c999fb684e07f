/*
 * A HashMap payload that is written with Java object serialization and returns itself as its
 * serializable form.
 */
package org.dalnenex.ultraesb.core.format;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * A payload of named values, itself a java.util.Map
 */
public class MapMessage extends HashMap<String, Object> implements MessageFormat {

    public void writeTo(OutputStream out) throws IOException {
        // Each call writes a fresh stream header, and a value that is not Serializable makes
        // writeObject throw.
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(this);
        // Flushes without closing, so out stays open for the caller.
        oos.flush();
    }

    public Serializable asSerializableObject() {
        return this;
    }
}
