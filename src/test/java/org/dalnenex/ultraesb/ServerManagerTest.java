/*
 * Starts a whole node from a test configuration through the shared ServerManager and checks it end
 * to end. JMX beans get registered, and a JMS message sent to the queue in comes out on the queue
 * out, marked by the Mark mediation. The configured elements then stop and start again, and
 * shutdown removes the beans.
 */
package org.dalnenex.ultraesb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import javax.jms.ConnectionFactory;
import javax.jms.TextMessage;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.dalnenex.ultraesb.api.ConfigurationElement;
import org.dalnenex.ultraesb.core.MessageImpl;
import org.dalnenex.ultraesb.core.Sequence;
import org.junit.After;
import org.junit.Test;
import org.springframework.jms.core.JmsTemplate;

public class ServerManagerTest {

    /** The mediation of the test sequence: marks each message it sees */
    public static class Mark implements Sequence.Mediation {
        public void execute(MessageImpl msg) {
            // The header reaches the outgoing JMS message as a string property, which the test
            // reads back.
            msg.addTransportHeader("mediated", "yes");
        }
    }

    /**
     * ServerManager is a single shared instance. shutdown runs both in the test and in the
     * after-method, so a second call must do no harm.
     */
    private final ServerManager serverManager = ServerManager.getInstance();

    @After
    public void shutdown() {
        serverManager.shutdown();
    }

    @Test
    public void messagePassesThroughAStartedNode() throws Exception {
        serverManager.start("src/test/resources/node-test.xml");
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        assertTrue(mbs.isRegistered(new ObjectName("org.dalnenex.ultraesb:Name=Endpoints")));
        assertTrue(mbs.isRegistered(new ObjectName("org.dalnenex.ultraesb.detail:Type=ProxyServices,Name=inProxy")));

        JmsTemplate jms = new JmsTemplate((ConnectionFactory) serverManager.getConfiguration().getBean("connectionFactory"));
        // Each receive waits at most 10 seconds and returns null if nothing arrives.
        jms.setReceiveTimeout(10000);
        jms.convertAndSend("in", "hello");
        TextMessage out = (TextMessage) jms.receive("out");
        assertEquals("hello", out.getText());
        assertEquals("yes", out.getStringProperty("mediated"));

        // the elements stop and start again while JMX keeps running
        serverManager.stopElements(true, 1000);
        assertEquals(ConfigurationElement.State.STOPPED,
                serverManager.getConfiguration().getBeansOfType(Sequence.class).get("mark").getState());
        // Sent while the elements are stopped, the message waits on the queue and is mediated once
        // they start again.
        jms.convertAndSend("in", "later");
        serverManager.startElements();
        assertEquals("later", ((TextMessage) jms.receive("out")).getText());

        serverManager.shutdown();
        assertFalse(mbs.isRegistered(new ObjectName("org.dalnenex.ultraesb:Name=Endpoints")));
    }
}
