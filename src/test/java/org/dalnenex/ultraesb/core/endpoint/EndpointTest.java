/*
 * Checks how endpoints pick addresses, suspend them and report failures, against a configuration
 * loaded from endpoint-test.xml. The class setup gives every configured element the configuration,
 * registers each endpoint with endpoint management and starts them all, and teardown stops them in
 * reverse order. Helpers build and start extra endpoints, submit messages with or without the
 * "fault" fault sequence, force an address into suspension and list a message's error codes.
 * FaultRecorder.count is static state shared by all tests, so it is reset before each one and
 * every fault count asserted belongs to that test alone.
 */
package org.dalnenex.ultraesb.core.endpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.ConnectionFactory;
import javax.jms.TextMessage;
import javax.management.JMX;
import javax.management.ObjectName;

import org.dalnenex.ultraesb.api.ErrorInfo;
import org.dalnenex.ultraesb.core.ConfigurationImpl;
import org.dalnenex.ultraesb.core.MessageImpl;
import org.dalnenex.ultraesb.core.ProxyService;
import org.dalnenex.ultraesb.core.Sequence;
import org.dalnenex.ultraesb.core.config.AbstractConfigurationElement;
import org.dalnenex.ultraesb.core.endpoint.Address.AddressState;
import org.dalnenex.ultraesb.core.format.StringMessage;
import org.dalnenex.ultraesb.core.mgt.EndpointManagement;
import org.dalnenex.ultraesb.jmx.element.EndpointMXBean;
import org.dalnenex.ultraesb.jmx.view.EndpointView;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jms.core.JmsTemplate;

public class EndpointTest {

    /** The fault sequence's mediation: counts the messages it handles */
    public static class FaultRecorder implements Sequence.Mediation {
        /**
         * Incremented once per execute call; the tests read it as the number of times the fault
         * sequence ran since resetFaults last cleared it.
         */
        static final AtomicInteger count = new AtomicInteger();

        public void execute(MessageImpl msg) {
            count.incrementAndGet();
        }
    }

    /**
     * Shared by every test, and set on each endpoint the helpers build, so those endpoints can
     * resolve the named beans and the "fault" sequence from it.
     */
    private static ConfigurationImpl config;
    private static EndpointManagement management;
    private static ProxyService rrProxy;
    /** The proxy service of the messages the tests build */
    private static ProxyService proxy = new ProxyService();
    private static JmsTemplate jms;
    /**
     * Bumped by endpoint() so each endpoint built there gets a distinct bean name: ep1, ep2 and so
     * on.
     */
    private static int endpointCount;

    @BeforeClass
    public static void startNode() throws Exception {
        // The resource URL is turned into a file path because ConfigurationImpl is given a path
        // string.
        config = new ConfigurationImpl(new File(EndpointTest.class.getResource("/endpoint-test.xml").toURI()).getPath());
        management = new EndpointManagement();
        // Management is initialised before any endpoint is registered with it in the loop below.
        management.initialize(config);
        // as ServerManager deploys the elements
        for (AbstractConfigurationElement element : config.getElements()) {
            element.setConfig(config);
            if (element instanceof Endpoint) {
                // Endpoints are registered before they are started, and the first test later looks
                // up the "rr" endpoint's detailed MXBean by name.
                management.registerEndpoint((Endpoint) element);
            }
            element.start();
        }
        rrProxy = (ProxyService) config.getBean("rrProxy");
        proxy.setBeanName("testProxy");
        // The connection factory comes from the configuration, so the test sends and receives on
        // the same broker the endpoints use.
        jms = new JmsTemplate((ConnectionFactory) config.getBean("connectionFactory"));
        // Receives wait at most 10 seconds for a message on the queue.
        jms.setReceiveTimeout(10000);
    }

    @AfterClass
    public static void stopNode() {
        // Management goes first, then elements stop from last to first, the reverse of the order
        // startNode started them in.
        management.shutdown();
        List<AbstractConfigurationElement> elements = config.getElements();
        for (int i = elements.size() - 1; i >= 0; i--) {
            elements.get(i).stop();
        }
        config.close();
    }

    @Before
    public void resetFaults() {
        FaultRecorder.count.set(0);
    }

    /**
     * Addresses are created in argument order, and the tests look up the second one as
     * "address-2". The endpoint is started before it is returned, so callers can submit to it at
     * once; its timing settings can still be changed afterwards.
     */
    private static Endpoint endpoint(String type, String... values) {
        Endpoint ep = new Endpoint();
        ep.setBeanName("ep" + ++endpointCount);
        ep.setType(type);
        List<Address> list = new ArrayList<Address>();
        for (String value : values) {
            Address a = new Address();
            a.setValue(value);
            list.add(a);
        }
        ep.setAddressList(list);
        ep.setConfig(config);
        ep.start();
        return ep;
    }

    /**
     * Uses the shared "testProxy" proxy service, so a failure without a fault sequence is counted
     * on that proxy. The message is returned so the caller can read its exceptions and properties
     * after submitNewMessage has run.
     */
    private static MessageImpl submit(Endpoint ep, boolean withFaultSequence) {
        MessageImpl msg = new MessageImpl();
        msg.setCurrentPayload(new StringMessage("payload"));
        msg.setProxyService(proxy);
        if (withFaultSequence) {
            msg.pushFaultHandlerId("fault");
        }
        ep.submitNewMessage(msg);
        return msg;
    }

    /** Sends a message through the given address, made to fail for want of a sender */
    private static void suspend(Endpoint ep, Address address) {
        // The changed value makes the send fail with no sender. The address keeps this value until
        // a caller sets it back.
        address.setValue("nosender:/x");
        MessageImpl msg = new MessageImpl();
        msg.setProxyService(proxy);
        // This property makes the endpoint use this exact address for the message.
        msg.addMessageProperty(Endpoint.USE_ADDRESS_OBJ, address);
        ep.submitNewMessage(msg);
        assertTrue(address.isInState(AddressState.ST_SUSPENDED));
    }

    /**
     * Gives the codes in the order the message recorded its errors, such as [800002, -1, 800000].
     */
    private static List<Integer> codes(MessageImpl msg) {
        List<Integer> codes = new ArrayList<Integer>();
        for (ErrorInfo e : msg.getExceptions()) {
            codes.add(e.getCode());
        }
        return codes;
    }

    @Test
    public void testProxyQueueToAddressQueuesThroughRoundRobinEndpoint() throws Exception {
        // Four text messages go to rr.in, and each carries an "order" property so the test can
        // check that properties survive the trip.
        for (int i = 0; i < 4; i++) {
            final int n = i;
            jms.send("rr.in", session -> {
                TextMessage m = session.createTextMessage("m" + n);
                m.setStringProperty("order", "o" + n);
                return m;
            });
        }
        for (int i = 0; i < 4; i++) {
            // Even-numbered messages are expected on rr.q1 and odd ones on rr.q2, so m0 and m2 go
            // to rr.q1 and m1 and m3 go to rr.q2.
            TextMessage m = (TextMessage) jms.receive(i % 2 == 0 ? "rr.q1" : "rr.q2");
            assertEquals("m" + i, m.getText());
            assertEquals("o" + i, m.getStringProperty("order"));
        }

        // the detailed MXBean registered for the endpoint, read as a JMX client reads it
        EndpointMXBean mxBean = JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
                new ObjectName("org.dalnenex.ultraesb.detail:Type=Endpoints,Name=rr"), EndpointMXBean.class);
        EndpointView view = mxBean.getDetails();
        assertEquals(4, view.getProcessedMessageCount());
        assertEquals(4, view.getSuccessfulMessageCount());
        // Four successes split evenly give each of the two addresses 2, and the totals row adds
        // them up to 4.
        assertEquals(2, view.getAddresses().get(0).getSuccessCount());
        assertEquals(2, view.getAddresses().get(1).getSuccessCount());
        assertEquals(4, view.getAddressTotals().getSuccessCount());
        assertEquals(0, rrProxy.toDetailedView().getFailedMessageCount());
    }

    @Test
    public void testTemporaryAgainstSuspendCodes() {
        // 800002 (no sender) is a suspend error by default: the address is suspended, the code is
        // added to the suspend map, and the fault sequence of the message runs
        Endpoint ep = endpoint("single", "nosender:/a");
        MessageImpl msg = submit(ep, true);
        // With a single address, getAddress(null) returns it.
        assertTrue(ep.getAddress(null).isInState(AddressState.ST_SUSPENDED));
        EndpointView view = ep.toDetailedView();
        // The suspend map is keyed by error code and holds how many times that code was seen.
        assertEquals(Long.valueOf(1), view.getSuspendErrorCodes().get(800002));
        assertEquals(1, view.getSuspendErrorSendingMessageCount());
        assertEquals(1, FaultRecorder.count.get());
        assertEquals("fault", msg.getErrorHandlerToInvoke());

        // a code in both maps is temporary: the address is warned, then suspended once temporary
        // errors go on past the grace period; with no fault sequence the proxy service handles it
        ep = endpoint("single", "nosender:/b");
        // The code is listed as both temporary and suspending. The assertions below show that the
        // temporary setting wins.
        ep.setTemporaryErrorIndicationCodes("800002");
        ep.setSuspendErrorIndicationCodes("800002");
        // With a 60 second grace period the first two failures only move the address into the
        // warning state.
        ep.setGracePeriod(60000);
        long failedBefore = proxy.toDetailedView().getFailedMessageCount();
        submit(ep, false);
        submit(ep, false);
        assertTrue(ep.getAddress(null).isInState(AddressState.ST_WARN));
        // Once the grace period is zero, the third temporary failure suspends the address.
        ep.setGracePeriod(0);
        submit(ep, false);
        assertTrue(ep.getAddress(null).isInState(AddressState.ST_SUSPENDED));
        view = ep.toDetailedView();
        assertEquals(Long.valueOf(3), view.getTemporaryFailureErrorCodes().get(800002));
        // The code keeps an entry in the suspend map, but its count stays 0 because all three
        // failures were counted as temporary.
        assertEquals(Long.valueOf(0), view.getSuspendErrorCodes().get(800002));
        assertEquals(3, view.getTemporaryErrorSendingMessageCount());
        assertEquals(3, view.getAddresses().get(0).getTimeoutCount());
        // None of these three messages had a fault sequence, so each one is counted as a failure
        // of the proxy service.
        assertEquals(failedBefore + 3, proxy.toDetailedView().getFailedMessageCount());
        // Still 1: only the first endpoint's message ran the fault sequence.
        assertEquals(1, FaultRecorder.count.get());
    }

    @Test
    public void testBackOffGrowthAndCap() {
        Endpoint ep = endpoint("single", "nosender:/a");
        ep.setInitialDuration(1000);
        ep.setProgressionFactor(3);
        ep.setMaximumDuration(5000);
        Address address = ep.getAddress(null);
        // Expected pauses: first 1000 ms, then 1000 × 3 = 3000 ms, then 3000 × 3 = 9000 ms capped
        // at the 5000 ms maximum, then 5000 ms again.
        long[] pauses = {1000, 3000, 5000, 5000};
        for (long pause : pauses) {
            long before = System.nanoTime();
            submit(ep, true);
            assertTrue(address.getLastSuspensionReason(),
                    address.getLastSuspensionReason().startsWith("error code : 800002, suspended for " + pause + " ms"));
            // The next retry time is compared with System.nanoTime, so the difference is in
            // nanoseconds and is divided by 1,000,000 to get milliseconds.
            long waitMillis = (address.getNextRetryTime() - before) / 1000000;
            // The window allows 1 ms of rounding below the pause and up to one second of
            // scheduling delay above it.
            assertTrue(waitMillis >= pause - 1 && waitMillis < pause + 1000);
            assertFalse(address.readyToSend());
        }
        // a success ends the run of faults, so the next pause starts over
        address.onSuccess(1000);
        assertTrue(address.isInState(AddressState.ST_ACTIVE));
        submit(ep, true);
        assertTrue(address.getLastSuspensionReason().startsWith("error code : 800002, suspended for 1000 ms"));
        // Four suspensions in the loop plus one after the reset make 5.
        assertEquals(5, ep.toDetailedView().getAddresses().get(0).getSuspendStateCount());
    }

    @Test
    public void testSafeToRetryCodesAndAll() {
        // 800002 is not safe to retry by default: the fault sequence runs, the next address is unused
        Endpoint ep = endpoint("fail-over", "nosender:/a", "jms:/fo.q");
        // By default the failure on the first address is not retried, so the fault sequence runs
        // and the JMS address is never used.
        submit(ep, true);
        assertEquals(1, FaultRecorder.count.get());
        assertEquals(0, ep.getAddress("address-2").getDetailedAddressView().getSuccessCount());

        // "all", or a list naming the code, sends the message on to the next address
        ep = endpoint("fail-over", "nosender:/a", "jms:/fo.q");
        ep.setSafeToRetryErrorCodes("all");
        submit(ep, true);
        ep = endpoint("round-robin-with-fail-over", "nosender:/a", "jms:/fo.q");
        // The spaces in the list are dropped when it is stored, as the "101508,800002" read back
        // below shows.
        ep.setSafeToRetryErrorCodes("101508, 800002");
        submit(ep, true);
        // Still 1: both endpoints that retried delivered through the second address without
        // running the fault sequence.
        assertEquals(1, FaultRecorder.count.get());
        EndpointView view = ep.toDetailedView();
        assertEquals(1, view.getAddresses().get(1).getSuccessCount());
        assertEquals(1, view.getUniqueMessagesCount());
        // One unique message, delivered once by fail-over, so one success in all.
        assertEquals(1, view.getFailOverMessagesCount());
        assertEquals(1, view.getSuccessfulMessageCount());
        assertEquals("101508,800002", view.getSafeToRetryErrorCodes());

        // a type without fail-over does not retry, even with "all"
        ep = endpoint("round-robin", "nosender:/a", "jms:/fo.q");
        ep.setSafeToRetryErrorCodes("all");
        submit(ep, true);
        // The plain round-robin endpoint gave up on its first address, so the count rises to 2 and
        // address-2 saw no traffic.
        assertEquals(2, FaultRecorder.count.get());
        assertEquals(0, ep.getAddress("address-2").getDetailedAddressView().getTotalCount());
    }

    @Test
    public void testNoCandidateNoProtocolAndNoSender() {
        // both addresses fail (no sender, then a JMS error): with none left the fault sequence runs once
        Endpoint ep = endpoint("fail-over", "nosender:/a", "brokenjms:/b");
        ep.setSafeToRetryErrorCodes("all");
        MessageImpl msg = submit(ep, true);
        // Each address adds its own code, 800002 for the missing sender and -1 for the JMS error,
        // and then 800000 is added once no address is left to try.
        assertEquals("[800002, -1, 800000]", codes(msg).toString());
        // The message of the final 800000 error lists every address with its value and its
        // suspension reason.
        String reasons = msg.getExceptions().get(2).getMessage();
        assertTrue(reasons, reasons.startsWith("{address-1 (nosender:/a)=error code : 800002, suspended for 1000 ms"));
        assertTrue(reasons, reasons.contains("address-2 (brokenjms:/b)=error code : -1, suspended for 1000 ms"));
        assertEquals(1, FaultRecorder.count.get());
        assertEquals(1, ep.toDetailedView().getOtherErrorsCount());

        // while both are suspended a new message finds no candidate at all
        msg = submit(ep, true);
        assertEquals("[800000]", codes(msg).toString());
        assertEquals(2, FaultRecorder.count.get());

        // an address without a protocol
        ep = endpoint("single", "noprotocol");
        // A value with no protocol gives 800001 and suspends the only address.
        msg = submit(ep, true);
        assertEquals("[800001]", codes(msg).toString());
        assertTrue(ep.getAddress(null).isInState(AddressState.ST_SUSPENDED));

        // a message sent again through a single endpoint finds its one address tried already:
        // the fault sequence runs and the message is not sent a second time
        ep = endpoint("single", "jms:/again.q");
        msg = submit(ep, true);
        // Resubmitting the delivered message finds its one address already tried, so no second
        // send happens.
        ep.submitNewMessage(msg);
        assertEquals("[800000]", codes(msg).toString());
        assertEquals(1, ep.toDetailedView().getSuccessfulMessageCount());
        // The fault sequence ran once at 258, once at 267, once at 273 and once at 281.
        assertEquals(4, FaultRecorder.count.get());
    }

    @Test
    public void testRoundRobinOrderAndWeightedRanges() throws Exception {
        Endpoint ep = endpoint("round-robin", "jms:/rr.a", "jms:/rr.b", "jms:/rr.c");
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // LAST_ADDRESS_VALUE holds the address that each send used. After the third address,
            // the order wraps back to the first.
            order.append(submit(ep, true).getMessageProperty(Endpoint.LAST_ADDRESS_VALUE)).append(' ');
        }
        assertEquals("jms:/rr.a jms:/rr.b jms:/rr.c jms:/rr.a ", order.toString());

        // Built by hand rather than with endpoint() so the second address can be given a weight.
        Endpoint weighted = new Endpoint();
        weighted.setBeanName("weighted");
        weighted.setType("weighted");
        Address a1 = new Address();
        a1.setValue("jms:/w1");
        Address a2 = new Address();
        a2.setValue("jms:/w2");
        a2.setWeight(3);
        List<Address> list = new ArrayList<Address>();
        list.add(a1);
        list.add(a2);
        weighted.setAddressList(list);
        weighted.setConfig(config);
        weighted.start();
        // With a2 at weight 3, the ranges show a1 counting as 1 of a total of 4. So a1 holds [0,
        // 0.25) and a2 holds [0.25, 1).
        assertTrue(a1.isWeightInRange(0) && a1.isWeightInRange(0.2499) && !a1.isWeightInRange(0.25));
        assertTrue(a2.isWeightInRange(0.25) && a2.isWeightInRange(0.9999) && !a2.isWeightInRange(0.2));

        // a suspended address gives up its range, takes it back once it may be retried, and
        // again when switched on
        weighted.setInitialDuration(50);
        // With a 50 ms suspension, a1 gives up its share and a2 covers the whole range, including
        // 0.1.
        suspend(weighted, a1);
        assertTrue(a2.isWeightInRange(0.1));
        a1.setValue("jms:/w1");
        // Waiting past the 50 ms suspension lets a1 be retried, and the next submit shows it
        // holding its range again.
        Thread.sleep(100);
        submit(weighted, true);
        assertTrue(a1.isWeightInRange(0.1) && !a2.isWeightInRange(0.1));
        // A 60 second suspension keeps a1 out until switchOn brings it back.
        weighted.setInitialDuration(60000);
        suspend(weighted, a1);
        assertTrue(a2.isWeightInRange(0.1));
        weighted.switchOn();
        assertTrue(a1.isWeightInRange(0.1) && !a2.isWeightInRange(0.1));
    }
}
