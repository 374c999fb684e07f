package org.dalnenex.ultraesb.transport.jms.util;

import javax.jms.JMSException;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.command.BrokerInfo;
import org.dalnenex.ultraesb.core.MessageImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.connection.SessionProxy;

/**
 * The MetaInfoPopulator of the ActiveMQ broker: sets the message properties
 * ultra.jms.broker_name and ultra.jms.broker_url from the connection the message was sent on.
 */
public class ActiveMQMetaInfoPopulator implements MetaInfoPopulator {

    private static final Logger logger = LoggerFactory.getLogger(ActiveMQMetaInfoPopulator.class);

    public static final String BROKER_NAME = "ultra.jms.broker_name";

    public static final String BROKER_URL = "ultra.jms.broker_url";

    public void populateBrokerInfo(Session session, MessageImpl msg) throws JMSException {
        // a session of Spring's caching connection factory wraps the session of the broker
        if (session instanceof SessionProxy) {
            // Only one proxy layer is removed; whatever the target is must still pass the ActiveMQ
            // check below.
            session = ((SessionProxy) session).getTargetSession();
        }
        if (!(session instanceof ActiveMQSession)) {
            // the message is already sent, so it is not failed for want of broker details
            logger.warn("Cannot read broker details from a session of type : {}", session.getClass().getName());
            // No property is set for a session of another type.
            return;
        }
        ActiveMQConnection connection = ((ActiveMQSession) session).getConnection();
        // The broker name is set for every ActiveMQ session, while the URL is set only when the
        // connection holds a BrokerInfo.
        msg.addMessageProperty(BROKER_NAME, connection.getBrokerName());
        BrokerInfo info = connection.getBrokerInfo();
        // The connection may hold no BrokerInfo, so the URL property is then left unset.
        if (info != null) {
            msg.addMessageProperty(BROKER_URL, info.getBrokerURL());
        }
    }
}
