package org.dalnenex.ultraesb.transport.jms.util;

import javax.jms.JMSException;
import javax.jms.Session;

import org.dalnenex.ultraesb.core.MessageImpl;

/**
 * Records details of the JMS broker that took a message on the bus message, after the send. Each
 * broker has its own implementation, as JMS gives no common access to them.
 */
public interface MetaInfoPopulator {

    /**
     * @param session the session the message was sent through
     * @param msg the bus message that was sent
     * @throws JMSException when the broker details cannot be read
     */
    void populateBrokerInfo(Session session, MessageImpl msg) throws JMSException;
}
