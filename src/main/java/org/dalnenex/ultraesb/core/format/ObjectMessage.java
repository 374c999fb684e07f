/*
 * Holds one Serializable object as a payload; writeTo serializes it, and asSerializableObject
 * returns it unchanged.
 */
package org.dalnenex.ultraesb.core.format;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * A payload of one Serializable object
 */
public class ObjectMessage implements MessageFormat {

    private final Serializable object;

    public ObjectMessage(Serializable object) {
        this.object = object;
    }

    public Serializable getObject() {
        return object;
    }

    public void writeTo(OutputStream out) throws IOException {
        // Each call wraps out in a new ObjectOutputStream, which writes its own header before the
        // object.
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(object);
        oos.flush();
    }

    public Serializable asSerializableObject() {
        // Returns the same instance that was passed in, not a copy.
        return object;
    }
}
