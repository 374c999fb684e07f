/*
 * Drives a started node through MXBean proxies on the platform MBean server, as a JMX client
 * would. The node starts from node-test.xml and then loads management-child.xml, which brings the
 * second endpoint that unloading it later removes. Proxies for endpoint, sequence, proxy service
 * and file cache management are looked up by name once and shared by both tests. One test walks
 * each kind of element through listing, stopping, updating, starting, debug, statistics and
 * removal. The other checks the exact messages for unknown ids, for updates of started elements
 * and for a management that was never initialised.
 */
package org.dalnenex.ultraesb.core.mgt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;

import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.dalnenex.ultraesb.ServerManager;
import org.dalnenex.ultraesb.clustering.util.CommandUtil;
import org.dalnenex.ultraesb.core.Sequence;
import org.dalnenex.ultraesb.jmx.JMXConstants;
import org.dalnenex.ultraesb.jmx.core.EndpointManagementMXBean;
import org.dalnenex.ultraesb.jmx.core.FileCacheManagementMXBean;
import org.dalnenex.ultraesb.jmx.core.ProxyServiceManagementMXBean;
import org.dalnenex.ultraesb.jmx.core.SequenceManagementMXBean;
import org.dalnenex.ultraesb.jmx.element.EndpointMXBean;
import org.dalnenex.ultraesb.jmx.view.AddressView;
import org.dalnenex.ultraesb.jmx.view.EndpointView;
import org.dalnenex.ultraesb.jmx.view.SequenceView;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Manages a started node through MXBean proxies on the platform MBean server, as a JMX client does
 */
public class ManagementMXBeanTest {

    /**
     * The same path is used to add the child configuration and, later, to unload it.
     */
    private static final String CHILD = "src/test/resources/management-child.xml";
    private static final String EP = "rrEndpoint";
    /**
     * Name of the endpoint's detailed MXBean, which is registered or removed along with the
     * endpoint itself.
     */
    private static final String EP_DETAIL = "org.dalnenex.ultraesb.detail:Type=Endpoints,Name=" + EP;

    private static final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    private static EndpointManagementMXBean endpoints;
    private static SequenceManagementMXBean sequences;
    private static ProxyServiceManagementMXBean proxyServices;
    private static FileCacheManagementMXBean fileCaches;

    @BeforeClass
    public static void startNode() throws Exception {
        ServerManager.getInstance().start("src/test/resources/node-test.xml");
        // Adds the child configuration's elements to the running node; the endpoint count reads 2
        // with them and 1 without.
        ServerManager.getInstance().getConfiguration().addOrUpdateConfiguration(CHILD);
        endpoints = proxy("Endpoints", EndpointManagementMXBean.class);
        sequences = proxy("Sequences", SequenceManagementMXBean.class);
        proxyServices = proxy("ProxyServices", ProxyServiceManagementMXBean.class);
        fileCaches = proxy("FileCaches", FileCacheManagementMXBean.class);
    }

    @AfterClass
    public static void shutdownNode() {
        ServerManager.getInstance().shutdown();
    }

    private static <T> T proxy(String name, Class<T> type) throws Exception {
        // Each management MXBean is registered as org.dalnenex.ultraesb:Name=<name>, and the
        // returned proxy turns method calls into JMX calls.
        return JMX.newMXBeanProxy(mbs, new ObjectName("org.dalnenex.ultraesb:Name=" + name), type);
    }

    @Test
    public void managesElementsThroughMXBeanProxies() throws Exception {
        // list and detail
        assertTrue(endpoints.isConnected());
        assertEquals(2, endpoints.getEndpointCount());
        assertEquals(2, endpoints.getEndpoints().size());
        EndpointView view = endpoints.getEndpoint(EP);
        assertEquals("STARTED", view.getState());
        assertEquals("round-robin", view.getTypeAsString());
        assertEquals(2, endpoints.getAddresses(EP).size());
        assertEquals("jms:/one", endpoints.getAddress(EP, "address-1").getValue());
        assertEquals("org.dalnenex.ultraesb.ServerManagerTest$Mark", sequences.getSequence("mark").getMediationClass());
        assertEquals(1, sequences.getSequences().size());
        assertEquals("in", proxyServices.getProxyService("inProxy").getDestination());
        assertEquals(1, proxyServices.getProxyServiceCount());
        assertTrue(fileCaches.getFileCache("fileCache").getDirectory().endsWith("test-files"));
        assertEquals(1, fileCaches.getFileCaches().size());
        // Each element also has a detailed MXBean under the .detail domain, named
        // Type=<kind>,Name=<id>.
        for (String detail : new String[] {"Endpoints,Name=" + EP, "Sequences,Name=mark",
                "ProxyServices,Name=inProxy", "FileCaches,Name=fileCache"}) {
            assertTrue(detail, mbs.isRegistered(new ObjectName("org.dalnenex.ultraesb.detail:Type=" + detail)));
        }

        // stop the endpoint (as a cluster command does), update it and an address from views, start it
        CommandUtil.getArtifactManagementMXBeanLocalProxy(JMXConstants.ArtifactType.ENDPOINT).stop(EP);
        view = endpoints.getEndpoint(EP);
        assertEquals("STOPPED", view.getState());
        // The endpoint is only updated while STOPPED; the second test shows the refusal for a
        // started one.
        view.setTimeout(12345);
        view.setSuspendErrorCodesString("101503,101599");
        endpoints.updateEndpoint(view);
        AddressView address = endpoints.getAddress(EP, "address-2");
        address.setValue("jms:/three");
        address.setWeight(7);
        endpoints.updateAddress(EP, "address-2", address);
        endpoints.start(EP);
        view = endpoints.getEndpoint(EP);
        assertEquals("STARTED", view.getState());
        assertEquals(12345, view.getTimeout());
        assertEquals("101503,101599", view.getSuspendErrorCodesString());
        assertEquals("jms:/three", endpoints.getAddress(EP, "address-2").getValue());
        assertEquals(7, endpoints.getAddress(EP, "address-2").getWeight());

        // an address: stop, start, switch through the endpoint's detailed MXBean, reset
        endpoints.stopAddress(EP, "address-1");
        assertEquals("ST_MAINTENANCE", endpoints.getAddress(EP, "address-1").getState());
        endpoints.startAddress(EP, "address-1");
        assertEquals("ST_ACTIVE", endpoints.getAddress(EP, "address-1").getState());
        EndpointMXBean detail = JMX.newMXBeanProxy(mbs, new ObjectName(EP_DETAIL), EndpointMXBean.class);
        detail.switchOff();
        // Switching the endpoint off leaves no address ready; switching it on makes both active
        // again.
        assertEquals(0, endpoints.getEndpoint(EP).getReadyAddressCount());
        detail.switchOn();
        assertEquals(2, detail.getDetails().getActiveAddressCount());
        // The stop above left at least one maintenance entry, which the reset then clears back to
        // 0.
        assertTrue(endpoints.getAddress(EP, "address-1").getMaintenanceStateCount() > 0);
        endpoints.resetAddressStatistics(EP, "address-1");
        assertEquals(0, endpoints.getAddress(EP, "address-1").getMaintenanceStateCount());

        // add and delete an address; a new address of a started endpoint is started
        AddressView added = new AddressView();
        added.setId("extra");
        added.setValue("jms:/extra");
        // Because the endpoint is started, the new address is active as soon as it is added.
        endpoints.addAddress(EP, "extra", added);
        assertEquals(3, endpoints.getAddresses(EP).size());
        assertEquals("ST_ACTIVE", endpoints.getAddress(EP, "extra").getState());
        endpoints.deleteAddress(EP, "extra");
        assertEquals(2, endpoints.getAddresses(EP).size());

        // debug and statistics, through each artifact management
        endpoints.enableDebug(EP);
        sequences.enableDebug("mark");
        proxyServices.enableDebug("inProxy");
        assertTrue(endpoints.getEndpoint(EP).isDebugOn());
        assertTrue(sequences.getSequence("mark").isDebugOn());
        assertTrue(proxyServices.getProxyService("inProxy").isDebugOn());
        endpoints.disableDebug(EP);
        proxyServices.disableDebug("inProxy");
        assertFalse(endpoints.getEndpoint(EP).isDebugOn());
        assertFalse(proxyServices.getProxyService("inProxy").isDebugOn());
        endpoints.resetStatistics(EP);
        sequences.resetStatistics("mark");
        proxyServices.resetStatistics("inProxy");
        assertEquals(0, sequences.getSequence("mark").getExecutedMessageCount());

        // a sequence and a proxy service stop and start; a stopped sequence is updated from its view
        proxyServices.stop("inProxy");
        sequences.stop("mark");
        SequenceView sequence = sequences.getSequence("mark");
        // The sequence is updated while stopped; its debug flag, switched on above, is turned off
        // through the update.
        sequence.setDebugOn(false);
        sequences.updateSequence(sequence);
        sequences.start("mark");
        proxyServices.start("inProxy");
        assertEquals("STARTED", proxyServices.getProxyService("inProxy").getState());
        assertFalse(sequences.getSequence("mark").isDebugOn());

        // the detailed MXBean goes when its element is removed, and comes back when it is added
        ServerManager.getInstance().getConfiguration().unloadConfiguration(CHILD);
        assertFalse(mbs.isRegistered(new ObjectName(EP_DETAIL)));
        assertEquals(1, endpoints.getEndpointCount());
        ServerManager.getInstance().getConfiguration().addOrUpdateConfiguration(CHILD);
        assertTrue(mbs.isRegistered(new ObjectName(EP_DETAIL)));
    }

    @Test
    public void refusesUnknownIdsBadStatesAndAnUninitialisedManagement() {
        assertRefused("Invalid endpoint : nope", () -> endpoints.getEndpoint("nope"));
        assertRefused("Invalid endpoint : nope", () -> endpoints.stop("nope"));
        assertRefused("Invalid address : nope for endpoint : " + EP, () -> endpoints.getAddress(EP, "nope"));
        assertRefused("Invalid address : nope", () -> endpoints.startAddress(EP, "nope"));
        assertRefused("Invalid sequence : nope", () -> sequences.enableDebug("nope"));
        assertRefused("Invalid proxy service : nope", () -> proxyServices.resetStatistics("nope"));
        assertRefused("Invalid file cache : nope", () -> fileCaches.getFileCache("nope"));

        EndpointView view = endpoints.getEndpoint(EP);
        view.setId("nope");
        // An update whose view id names no endpoint is refused with the id in the message.
        assertRefused("Invalid endpoint id : nope", () -> endpoints.updateEndpoint(view));
        view.setId(EP);
        // With the correct id the update is still refused, because the endpoint is STARTED.
        assertRefused("Endpoint is in state : STARTED, it has to be in STOPPED to be able update",
                () -> endpoints.updateEndpoint(view));
        assertRefused("Sequence is in state : STARTED, it has to be in STOPPED state to be updated",
                () -> sequences.updateSequence(sequences.getSequence("mark")));

        // A SequenceManagement that is never initialised refuses to register anything.
        assertRefused("The ConfigurationElementManagement is not initialized",
                () -> new SequenceManagement().registerSequence(new Sequence()));
    }

    /**
     * Only IllegalArgumentException and IllegalStateException are caught, and the message must
     * match exactly. The AssertionError from fail is not caught, so an operation that runs without
     * error fails the test.
     */
    private static void assertRefused(String message, Runnable operation) {
        try {
            operation.run();
            fail("Not refused : " + message);
        } catch (IllegalArgumentException | IllegalStateException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
