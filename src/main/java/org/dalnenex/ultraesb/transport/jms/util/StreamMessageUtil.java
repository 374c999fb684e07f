package org.dalnenex.ultraesb.transport.jms.util;

import javax.jms.JMSException;

import org.dalnenex.ultraesb.core.format.StreamMessage;

/**
 * Copies a stream payload of the bus into a JMS StreamMessage
 */
public class StreamMessageUtil {

    /**
     * Writes each value in order. JMS takes only objectified primitives, Strings and byte arrays,
     * and rejects other values with a MessageFormatException.
     * @param jmsMessage the JMS message to fill
     * @param payload the stream payload of the bus message
     * @throws JMSException when a value cannot be written
     */
    public static void populateJMSMessage(javax.jms.StreamMessage jmsMessage, StreamMessage payload)
            throws JMSException {
        // A StreamMessage is read back in the order it was written, so the order of values must be
        // kept. An empty payload leaves the body empty. A rejected value stops the copy, and the
        // values before it stay written.
        for (Object value : payload.getValues()) {
            jmsMessage.writeObject(value);
        }
    }
}
