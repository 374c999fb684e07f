/*
 * Sends messages through a JMSTransportSender to an in-VM, non-persistent ActiveMQ broker and
 * reads them back from the queue "out" with a JmsTemplate. The tests check which JMS message type
 * each payload format becomes, how transport headers map to JMS headers and properties, and the
 * properties the sender records on the message. They also check that an unsuitable message type
 * aborts the send, and that a broker which cannot be reached gives FAILED.
 */
package org.dalnenex.ultraesb.transport.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.dalnenex.ultraesb.api.BusRuntimeException;
import org.dalnenex.ultraesb.core.MessageImpl;
import org.dalnenex.ultraesb.core.format.ByteArrayMessage;
import org.dalnenex.ultraesb.core.format.MessageFormat;
import org.dalnenex.ultraesb.core.format.ObjectMessage;
import org.dalnenex.ultraesb.core.format.StreamMessage;
import org.dalnenex.ultraesb.core.format.StringMessage;
import org.dalnenex.ultraesb.transport.TransportSender.SendingResult;
import org.dalnenex.ultraesb.transport.jms.util.ActiveMQMetaInfoPopulator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jms.core.JmsTemplate;

public class JMSTransportSenderTest {

    /**
     * This open connection keeps the in-VM broker alive between sends; it is closed only after the
     * sender stops.
     */
    private static Connection keepBrokerUp;
    private static JMSTransportSender sender;
    private static JmsTemplate receiver;

    @BeforeClass
    public static void startBroker() throws Exception {
        ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory("vm://jmstest?broker.persistent=false&broker.useJmx=false");
        // Allows the java.util list sent as an ObjectMessage to be read back on the receiving
        // side.
        cf.setTrustedPackages(Arrays.asList("java.lang", "java.util"));
        keepBrokerUp = cf.createConnection();
        sender = new JMSTransportSender();
        sender.setBeanName("jmsSender");
        sender.setConnectionFactory(cf);
        sender.setMetaInfoPopulator(new ActiveMQMetaInfoPopulator());
        sender.start();
        receiver = new JmsTemplate(cf);
        receiver.setReceiveTimeout(5000);
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        sender.stop();
        keepBrokerUp.close();
    }

    private static MessageImpl message(MessageFormat payload, String jmsType) {
        MessageImpl msg = new MessageImpl();
        msg.setCurrentPayload(payload);
        // Every message goes to the queue "out"; the query part is not part of the queue name.
        msg.setDestinationURL("jms:/out?ignored=true");
        if (jmsType != null) {
            // The ultra.jms.message_type message property chooses the JMS message type; the
            // transport header with the same name sets JMSType instead, as the first test shows.
            msg.addMessageProperty("ultra.jms.message_type", jmsType);
        }
        return msg;
    }

    /** Sends through the sender, and gives what the queue received */
    private static Message sendAndReceive(MessageImpl msg) throws Exception {
        assertEquals(SendingResult.SUCCESSFUL, sender.send(msg));
        Message received = receiver.receive("out");
        // The sender stores the id of the JMS message it sent as a transport header, and it must
        // match the id of the message received.
        assertEquals(received.getJMSMessageID(), msg.getFirstTransportHeader("ultra.jms.message_id"));
        return received;
    }

    @Test
    public void testPayloadsTypesAndHeaders() throws Exception {
        MessageImpl msg = message(new StringMessage("hello"), null);
        // The correlation id and type headers become the JMS correlation id and JMS type, and
        // other headers become string properties. JMSXGroupID is passed on, while JMSXUserID is
        // absent from the received message.
        msg.addTransportHeader("ultra.jms.correlation_id", "corr-1");
        msg.addTransportHeader("ultra.jms.message_type", "order");
        msg.addTransportHeader("customer", "c-7");
        msg.addTransportHeader("JMSXGroupID", "group-1");
        msg.addTransportHeader("JMSXUserID", "someone");
        TextMessage text = (TextMessage) sendAndReceive(msg);
        assertEquals("hello", text.getText());
        assertEquals("corr-1", text.getJMSCorrelationID());
        assertEquals("order", text.getJMSType());
        assertEquals("c-7", text.getStringProperty("customer"));
        assertEquals("group-1", text.getStringProperty("JMSXGroupID"));
        assertNull(text.getStringProperty("JMSXUserID"));
        // The payload size recorded for "hello" is 5.
        assertEquals(5L, msg.getMessageProperty("ultra.jms.payload_size"));
        // The broker name is recorded on the message by the metadata populator set on the sender.
        assertEquals("jmstest", msg.getMessageProperty(ActiveMQMetaInfoPopulator.BROKER_NAME));

        msg = message(new ByteArrayMessage(new byte[] {1, 2, 3}), null);
        BytesMessage bytes = (BytesMessage) sendAndReceive(msg);
        byte[] body = new byte[(int) bytes.getBodyLength()];
        bytes.readBytes(body);
        assertArrayEquals(new byte[] {1, 2, 3}, body);
        assertEquals(3L, msg.getMessageProperty("ultra.jms.payload_size"));

        org.dalnenex.ultraesb.core.format.MapMessage map = new org.dalnenex.ultraesb.core.format.MapMessage();
        map.put("count", 2);
        map.put("name", "n");
        MapMessage jmsMap = (MapMessage) sendAndReceive(message(map, null));
        assertEquals(2, jmsMap.getInt("count"));
        assertEquals("n", jmsMap.getString("name"));

        ArrayList<String> object = new ArrayList<String>(Arrays.asList("a", "b"));
        javax.jms.ObjectMessage jmsObject = (javax.jms.ObjectMessage) sendAndReceive(message(new ObjectMessage(object), null));
        assertEquals(object, jmsObject.getObject());

        List<Object> values = Arrays.<Object>asList(7, "seven", true);
        javax.jms.StreamMessage stream = (javax.jms.StreamMessage) sendAndReceive(message(new StreamMessage(values), null));
        assertEquals(7, stream.readInt());
        assertEquals("seven", stream.readString());
        assertEquals(true, stream.readBoolean());

        // the type named by ultra.jms.message_type
        bytes = (BytesMessage) sendAndReceive(message(new StringMessage("abc"), "bytes_message"));
        assertEquals(3, bytes.getBodyLength());
    }

    @Test
    public void testTypeThatDoesNotFitAndJmsError() throws Exception {
        // A map message for a text payload and an unknown type name both throw BusRuntimeException
        // instead of returning a result.
        for (String type : new String[] {"map_message", "no_such_message"}) {
            try {
                sender.send(message(new StringMessage("abc"), type));
                fail("a " + type + " of a text payload must abort the send");
            } catch (BusRuntimeException expected) {
            }
        }

        JMSTransportSender broken = new JMSTransportSender();
        broken.setBeanName("broken");
        // create=false refers to a broker that does not exist, so sends fail with FAILED, both
        // while the sender is started and after it has stopped.
        broken.setConnectionFactory(new ActiveMQConnectionFactory("vm://nobroker?create=false"));
        broken.start();
        assertEquals(SendingResult.FAILED, broken.send(message(new StringMessage("abc"), null)));
        broken.stop();
        assertEquals(SendingResult.FAILED, broken.send(message(new StringMessage("abc"), null)));
    }
}
