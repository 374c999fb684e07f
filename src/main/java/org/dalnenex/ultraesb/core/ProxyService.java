/*
 * Bridges a JMS destination into the bus. start builds a Spring listener container that calls
 * onMessage for each arriving JMS message, and stop shuts it down. onMessage converts the message
 * with toBusMessage, runs the optional in-sequence and then hands the message to the optional
 * endpoint. If either step throws, the fault handler id on top of the message's stack is resolved
 * and run, or handleFailedMessage records the failure. Atomic counters hold the received and
 * failed counts for toDetailedView and resetStatistics.
 */
package org.dalnenex.ultraesb.core;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.BytesMessage;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.dalnenex.ultraesb.api.ConfigurationElement;
import org.dalnenex.ultraesb.core.config.AbstractConfigurationElement;
import org.dalnenex.ultraesb.core.endpoint.Endpoint;
import org.dalnenex.ultraesb.core.format.ByteArrayMessage;
import org.dalnenex.ultraesb.core.format.ObjectMessage;
import org.dalnenex.ultraesb.core.format.StreamMessage;
import org.dalnenex.ultraesb.core.format.StringMessage;
import org.dalnenex.ultraesb.jmx.element.ProxyServiceMXBean;
import org.dalnenex.ultraesb.jmx.view.ProxyServiceView;
import org.dalnenex.ultraesb.transport.jms.JMSMessageSender;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

/**
 * Takes messages from a JMS destination, runs its in-sequence on each and submits it to its endpoint
 */
public class ProxyService extends AbstractConfigurationElement implements ProxyServiceMXBean, MessageListener {

    private ConnectionFactory connectionFactory;
    private String destination;
    private Sequence inSequence;
    private String faultSequence;
    private Endpoint endpoint;

    /**
     * Created anew on each start and set to null on stop, so a restarted service does not reuse a
     * shut-down container.
     */
    private DefaultMessageListenerContainer container;

    private final AtomicLong receivedMessageCount = new AtomicLong();
    private final AtomicLong failedMessageCount = new AtomicLong();

    public void onMessage(Message jmsMessage) {
        final MessageImpl msg;
        try {
            // A message that cannot be read counts as failed but not as received, and no
            // processing is begun for it.
            msg = toBusMessage(jmsMessage);
        } catch (JMSException e) {
            logger.error("Proxy service : " + id + " could not read a message of destination : " + destination, e);
            failedMessageCount.incrementAndGet();
            return;
        }
        receivedMessageCount.incrementAndGet();
        if (debugOn) {
            logger.info("Proxy service : {} received message : {}", id, msg.getMessageUUID());
        }
        // Pairs with endProcessing in finally, so MessageImpl deletes the message's release files
        // once no element holds it. For example, with in-sequence s1 the list goes [p1], then [p1,
        // s1], back to [p1], and ending p1 empties it.
        msg.beginProcessing(id);
        try {
            if (inSequence != null) {
                inSequence.execute(msg);
            }
            if (endpoint != null) {
                endpoint.submitNewMessage(msg);
            }
        } catch (Exception e) {
            logger.error("Error processing message : " + msg.getMessageUUID() + " in proxy service : " + id, e);
            // Takes the most recently pushed fault handler id, which is the proxy's own
            // faultSequence unless mediation pushed another; with no id, or no sequence found for
            // it, the message is handled as failed.
            String faultHandlerId = msg.popFaultHandlerId();
            Sequence fault = faultHandlerId == null ? null : config.getSequence(endpoint, faultHandlerId);
            try {
                if (fault == null) {
                    handleFailedMessage(msg);
                } else {
                    msg.setErrorHandlerToInvoke(faultHandlerId);
                    fault.execute(msg);
                }
            } catch (Exception ex) {
                logger.error("Error executing fault sequence : " + faultHandlerId + " of proxy service : " + id, ex);
            }
        } finally {
            msg.endProcessing(id);
        }
    }

    /**
     * Copies the body according to the JMS message type; a message matching none of the branches
     * leaves the payload null. Every JMS property becomes a transport header through
     * String.valueOf, so a null property value becomes the text "null".
     */
    private MessageImpl toBusMessage(Message jmsMessage) throws JMSException {
        MessageImpl msg = new MessageImpl();
        msg.setProxyService(this);
        if (jmsMessage instanceof TextMessage) {
            msg.setCurrentPayload(new StringMessage(((TextMessage) jmsMessage).getText()));
        } else if (jmsMessage instanceof BytesMessage) {
            BytesMessage bytesMessage = (BytesMessage) jmsMessage;
            // The array is sized from the body length, cast to int, so a single readBytes call
            // takes the whole body.
            byte[] bytes = new byte[(int) bytesMessage.getBodyLength()];
            bytesMessage.readBytes(bytes);
            msg.setCurrentPayload(new ByteArrayMessage(bytes));
        } else if (jmsMessage instanceof MapMessage) {
            org.dalnenex.ultraesb.core.format.MapMessage map = new org.dalnenex.ultraesb.core.format.MapMessage();
            for (Enumeration<?> e = ((MapMessage) jmsMessage).getMapNames(); e.hasMoreElements(); ) {
                String name = (String) e.nextElement();
                map.put(name, ((MapMessage) jmsMessage).getObject(name));
            }
            msg.setCurrentPayload(map);
        } else if (jmsMessage instanceof javax.jms.ObjectMessage) {
            msg.setCurrentPayload(new ObjectMessage(((javax.jms.ObjectMessage) jmsMessage).getObject()));
        } else if (jmsMessage instanceof javax.jms.StreamMessage) {
            List<Object> values = new ArrayList<Object>();
            try {
                // Reads values until the provider signals the end of the stream with
                // MessageEOFException; the payload is set only in that catch.
                while (true) {
                    values.add(((javax.jms.StreamMessage) jmsMessage).readObject());
                }
            } catch (MessageEOFException end) {
                msg.setCurrentPayload(new StreamMessage(values));
            }
        }
        for (Enumeration<?> e = jmsMessage.getPropertyNames(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            msg.addTransportHeader(name, String.valueOf(jmsMessage.getObjectProperty(name)));
        }
        // Pushed first, so this sequence sits at the bottom of the fault handler stack that
        // onMessage pops on error.
        if (faultSequence != null) {
            msg.pushFaultHandlerId(faultSequence);
        }
        final Destination replyTo = jmsMessage.getJMSReplyTo();
        if (replyTo != null) {
            msg.setResponseTrigger(new ResponseTrigger() {
                public void submitResponse(MessageImpl response, Integer statusCode) {
                    // Sends the response to the reply-to destination with a JmsTemplate built on
                    // the proxy's connection factory; statusCode is not used here.
                    new JmsTemplate(connectionFactory).execute(replyTo, new JMSMessageSender(response, null));
                }
            });
        }
        return msg;
    }

    /**
     * Handles a message that could not be delivered and that has no fault sequence to run
     * @param msg the failed message
     */
    public void handleFailedMessage(MessageImpl msg) {
        // Reached from onMessage when no fault sequence id or no matching sequence is found; it
        // only counts and logs the message with its recorded errors.
        failedMessageCount.incrementAndGet();
        logger.error("Proxy service : {} failed to process message : {}, errors : {}", id, msg.getMessageUUID(),
                msg.getExceptions());
    }

    @Override
    public void start() {
        // Starting or started services go to throwIllegalStateException; STARTING is set before
        // the container exists, so the state shows the setup in progress.
        if (ConfigurationElement.State.STARTED.equals(state) || ConfigurationElement.State.STARTING.equals(state)) {
            throwIllegalStateException("Proxy service " + id + " is already started or is being started");
        }
        state = ConfigurationElement.State.STARTING;
        container = new DefaultMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        container.setDestinationName(destination);
        container.setMessageListener(this);
        // Initialises the container, as a Spring context would for a bean it manages, before start
        // makes it consume from the destination.
        container.afterPropertiesSet();
        container.start();
        state = ConfigurationElement.State.STARTED;
        logger.info("Proxy service : {} started, listening on : {}", id, destination);
    }

    @Override
    public void stop() {
        if (ConfigurationElement.State.STOPPED.equals(state) || ConfigurationElement.State.STOPPING.equals(state)) {
            throwIllegalStateException("Proxy service " + id + " is already stopped or is being stopped");
        }
        state = ConfigurationElement.State.STOPPING;
        // Shuts down the container's consumers before the reference is dropped; the next start
        // builds a fresh container.
        container.shutdown();
        container = null;
        state = ConfigurationElement.State.STOPPED;
        logger.info("Proxy service : {} stopped", id);
    }

    public void resetStatistics() {
        receivedMessageCount.set(0);
        failedMessageCount.set(0);
    }

    public ProxyServiceView toDetailedView() {
        ProxyServiceView view = new ProxyServiceView();
        view.setId(id);
        view.setState(state.toString());
        view.setDebugOn(debugOn);
        view.setDestination(destination);
        view.setInSequenceId(inSequence != null ? inSequence.getId() : null);
        view.setFaultSequenceId(faultSequence);
        view.setEndpointId(endpoint != null ? endpoint.getId() : null);
        view.setReceivedMessageCount(receivedMessageCount.get());
        view.setFailedMessageCount(failedMessageCount.get());
        return view;
    }

    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setInSequence(Sequence inSequence) {
        this.inSequence = inSequence;
    }

    public void setFaultSequence(String faultSequence) {
        this.faultSequence = faultSequence;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }
}
