/*
 * Holds a list of values as a payload and serializes a copy of it as an ArrayList.
 */
package org.dalnenex.ultraesb.core.format;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A payload of a sequence of primitive values, as a JMS stream message holds
 */
public class StreamMessage implements MessageFormat {

    private final List<Object> values;

    public StreamMessage(List<Object> values) {
        this.values = values;
    }

    public List<Object> getValues() {
        return values;
    }

    public void writeTo(OutputStream out) throws IOException {
        ObjectOutputStream oos = new ObjectOutputStream(out);
        // Writes the copy, so the stream holds an ArrayList whatever list type was given.
        oos.writeObject(asSerializableObject());
        oos.flush();
    }

    public Serializable asSerializableObject() {
        // The given List need not be Serializable, but an ArrayList is; a null list throws
        // NullPointerException here.
        return new ArrayList<Object>(values);
    }
}
