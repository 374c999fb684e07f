/*
 * Sends through a JmsTemplate that exists only between start and stop: start builds it from the
 * connection factory, stop drops it, and send reads it once, so sends before start or after stop
 * return FAILED instead of throwing. Start and stop are synchronized, while send takes no lock and
 * relies on the volatile field. The metaInfoPopulator is handed to a new JMSMessageSender on every
 * send.
 */
package org.dalnenex.ultraesb.transport.jms;

import javax.jms.ConnectionFactory;

import org.dalnenex.ultraesb.api.ConfigurationElement;
import org.dalnenex.ultraesb.core.MessageImpl;
import org.dalnenex.ultraesb.core.config.AbstractConfigurationElement;
import org.dalnenex.ultraesb.transport.TransportSender;
import org.dalnenex.ultraesb.transport.jms.util.MetaInfoPopulator;
import org.springframework.jms.JmsException;
import org.springframework.jms.core.JmsTemplate;

/**
 * Sends messages to JMS queues through a Spring JmsTemplate, converting each with a
 * JMSMessageSender. The queue is named by the destination URL: "jms:/orders?x=y" sends to the
 * queue "orders".
 */
public class JMSTransportSender extends AbstractConfigurationElement implements TransportSender {

    private ConnectionFactory connectionFactory;

    private MetaInfoPopulator metaInfoPopulator;

    private String protocol = "jms";

    /**
     * Volatile so a template set or cleared under the start/stop lock is seen by send threads that
     * hold no lock.
     */
    private volatile JmsTemplate jmsTemplate;

    /**
     * @return SUCCESSFUL once the broker took the message; FAILED on a JMS error, or while the
     * sender is not started
     */
    @SuppressWarnings("unchecked")
    public SendingResult send(MessageImpl msg) {
        // Read once into a local: a stop between the null check and execute cannot leave this send
        // with a null template.
        JmsTemplate template = jmsTemplate;
        if (template == null) {
            logger.error("JMS transport sender : {} is not started, cannot send message : {}", id,
                    msg.getMessageUUID());
            return SendingResult.FAILED;
        }
        String destination = getDestinationName(msg.getDestinationURL());
        try {
            // Only JmsException is caught here; any other runtime exception from execute or the
            // callback reaches the caller instead of FAILED.
            template.execute(destination, new JMSMessageSender(msg, metaInfoPopulator));
        } catch (JmsException e) {
            logger.error("Error sending message : " + msg.getMessageUUID() + " to JMS queue : " + destination, e);
            return SendingResult.FAILED;
        }
        // Success is logged only in debug mode; the failures above are always logged.
        if (debugOn) {
            logger.info("Message : {} sent to JMS queue : {}", msg.getMessageUUID(), destination);
        }
        return SendingResult.SUCCESSFUL;
    }

    /**
     * Drops the query part, the protocol and the slashes that follow it: "jms:/orders?x=y" and
     * "jms://orders" both give "orders".
     */
    static String getDestinationName(String url) {
        String name = url;
        // The query is cut before the colon search, so "orders?t=a:b" gives "orders" and not "b".
        int pos = name.indexOf('?');
        if (pos != -1) {
            name = name.substring(0, pos);
        }
        pos = name.indexOf(':');
        if (pos != -1) {
            name = name.substring(pos + 1);
        }
        // Strips any number of leading slashes; "jms:" alone gives "".
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        return name;
    }

    @Override
    public synchronized void start() {
        if (ConfigurationElement.State.STARTED.equals(state) || ConfigurationElement.State.STARTING.equals(state)) {
            throwIllegalStateException("JMS transport sender " + id + " is already started or is being started");
        }
        state = ConfigurationElement.State.STARTING;
        // A connection factory set after this point is not seen by the running template until the
        // next stop and start.
        jmsTemplate = new JmsTemplate(connectionFactory);
        state = ConfigurationElement.State.STARTED;
        logger.info("Started JMS transport sender : {} for protocol : {}", id, protocol);
    }

    @Override
    public synchronized void stop() {
        if (ConfigurationElement.State.STOPPED.equals(state) || ConfigurationElement.State.STOPPING.equals(state)) {
            throwIllegalStateException("JMS transport sender " + id + " is already stopped or is being stopped");
        }
        state = ConfigurationElement.State.STOPPING;
        // A send that already read the old template finishes with it; later sends return FAILED.
        jmsTemplate = null;
        state = ConfigurationElement.State.STOPPED;
        logger.info("Stopped JMS transport sender : {}", id);
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public void setMetaInfoPopulator(MetaInfoPopulator metaInfoPopulator) {
        this.metaInfoPopulator = metaInfoPopulator;
    }
}
