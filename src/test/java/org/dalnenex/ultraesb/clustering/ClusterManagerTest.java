/*
 * Starts nodeB as this JVM's ServerManager from clustering/cluster-node.xml against an in-process
 * ZooKeeper, then drives it through the management classes and JMX. nodeA is added as a second
 * ClusterManager where a test needs two members. The tests cover membership and session views,
 * node commands that stop, restart and reconfigure the server, commands run on both nodes with
 * failure, republish, archive and retry, a backup taking over a stopped nodeA, session recreation,
 * and the processors' wait for initialization. Commands are published to ZooKeeper and run
 * asynchronously, so each check polls the command's results. The server, nodeB and the
 * ClusterManagement view are static and shared by every test.
 */
package org.dalnenex.ultraesb.clustering;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javax.management.JMX;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.dalnenex.ultraesb.ServerManager;
import org.dalnenex.ultraesb.api.ConfigurationElement.State;
import org.dalnenex.ultraesb.clustering.mgt.ClusterArtifactManagement;
import org.dalnenex.ultraesb.clustering.mgt.ClusterManagement;
import org.dalnenex.ultraesb.clustering.mgt.ClusterNodeManagement;
import org.dalnenex.ultraesb.core.endpoint.Endpoint;
import org.dalnenex.ultraesb.jmx.JMXConstants;
import org.dalnenex.ultraesb.jmx.clustering.ClusterManagementMXBean;
import org.dalnenex.ultraesb.jmx.view.CommandView;
import org.dalnenex.ultraesb.jmx.view.ExecutionResultView;
import org.dalnenex.ultraesb.jmx.view.NodeView;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Two nodes against an in-process ZooKeeper: "nodeB" is this JVM's ServerManager, started from
 * clustering/cluster-node.xml as the backup of "nodeA", and "nodeA" a ClusterManager of its own,
 * started by the tests that need it. Commands that act on the ServerManager are tried on nodeB alone.
 */
public class ClusterManagerTest {

    private static final List<String> BOTH = Arrays.asList("nodeA", "nodeB");
    /**
     * A Spring beans document defining one Endpoint, "childEp", with the address jms:/child. The
     * tests write it to files that are loaded as child configurations.
     */
    private static final String CHILD_CONFIG = "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd\">"
            + "<bean id=\"childEp\" class=\"org.dalnenex.ultraesb.core.endpoint.Endpoint\"><property name=\"addressList\">"
            + "<list><bean class=\"org.dalnenex.ultraesb.core.endpoint.Address\"><property name=\"value\" value=\"jms:/child\"/>"
            + "</bean></list></property></bean></beans>";

    private static File dir;
    private static ServerCnxnFactory zkServer;
    private static ClusterManager nodeB;
    private static ClusterManagement cluster;

    @BeforeClass
    public static void startNodeB() throws Exception {
        dir = Files.createTempDirectory("cluster-test").toFile();
        zkServer = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 20);
        zkServer.startup(new ZooKeeperServer(dir, dir, 2000));
        // startNodeA reads test.zk.connect, so nodeA reaches the same server as nodeB.
        System.setProperty("test.zk.connect", "127.0.0.1:" + zkServer.getLocalPort());
        System.setProperty("test.zk.dir", dir.getPath());
        System.setProperty("com.sun.management.jmxremote.port", "9999"); // only published, nothing connects
        // The properties above are set first, so they are in place when nodeB starts.
        ServerManager.getInstance().start("src/test/resources/clustering/cluster-node.xml");
        nodeB = ServerManager.getInstance().getClusterManager();
        cluster = new ClusterManagement(nodeB);
    }

    @AfterClass
    public static void stopNodeB() throws IOException {
        ServerManager.getInstance().shutdown();
        zkServer.shutdown();
        // The walk's stream is closed by try-with-resources. Reverse order deletes files before
        // the directories that hold them.
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    @Test
    public void nodesJoinAndAKilledNodeDropsItsStaleSession() throws Exception {
        ClusterManager nodeA = startNodeA();
        ClusterManager restartedA = null;
        try {
            ClusterManagementMXBean jmx = JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
                    new ObjectName("org.dalnenex.ultraesb:Type=ClusterManagement,Name=Cluster"), ClusterManagementMXBean.class);
            List<String> active = new ArrayList<String>();
            // Every node reported as active must also carry a live current session; the sorted
            // names must then be exactly nodeA and nodeB.
            for (NodeView node : jmx.getActiveNodes()) {
                assertTrue(node.isActive() && node.getCurrentSession().isAlive());
                active.add(node.getNodeName());
            }
            Collections.sort(active);
            assertEquals(BOTH, active);
            assertEquals(new HashSet<String>(BOTH), jmx.getJMXServiceURLs().keySet());
            assertEquals("127.0.0.1:10050", jmx.getZabbixAgentDetails().get("nodeB"));

            // nodeA is left running as if killed; started again, it closes the session it left behind
            restartedA = startNodeA();
            NodeView a = jmx.getDetailedNodeView("nodeA");
            assertEquals(2, a.getSessionViews().size());
            assertTrue(a.getCurrentSession().isAlive());
            assertEquals(2, jmx.getActiveNodeCount());
        } finally {
            if (restartedA != null) {
                restartedA.stop();
            }
            ((ZooKeeper) nodeA.getClusteringProvider()).close();
        }
    }

    @Test
    public void nodeCommandsActOnTheServer() throws Exception {
        // Only nodeB runs in this test, so assertSucceeded expects exactly nodeB among the
        // successes.
        final ClusterNodeManagement nodes = new ClusterNodeManagement(nodeB);
        ClusterArtifactManagement endpoints = new ClusterArtifactManagement(nodeB, JMXConstants.ArtifactType.ENDPOINT);
        Endpoint ep1 = (Endpoint) ServerManager.getInstance().getConfiguration().getBean("ep1");

        // an endpoint stopped on its own is started again by each restart
        List<Callable<String>> restarts = Arrays.<Callable<String>>asList(nodes::hardRestart, () -> nodes.gracefulRestart(100),
                () -> nodes.roundRobinHardRestart(100), () -> nodes.roundRobinGracefulRestart(100, 100));
        for (Callable<String> restart : restarts) {
            assertSucceeded(endpoints.stop("ep1"));
            assertEquals(State.STOPPED, ep1.getState());
            assertSucceeded(restart.call());
            assertEquals(State.STARTED, ep1.getState());
        }
        // a start and two stops published while the node is held in a graceful stop run as one batch, in order
        String busy, stop, again;
        synchronized (ServerManager.getInstance()) { // the stop waits for it in ServerManager.stopElements
            busy = nodes.stopGracefully(100);
            // The next commands are published only once a thread is seen waiting for the monitor,
            // so they queue behind the held graceful stop.
            awaitBlockedOn(ServerManager.getInstance());
            nodes.start();
            stop = nodes.stop();
            again = nodes.stop();
        }
        assertSucceeded(busy);
        assertSucceeded(stop);
        assertSucceeded(again);
        assertEquals(State.STOPPED, ep1.getState());
        // A stop on a node that is already stopped still reports success.
        assertSucceeded(nodes.stop());
        assertEquals(State.STOPPED, ep1.getState());
        assertSucceeded(nodes.start());
        assertEquals(State.STARTED, ep1.getState());
        assertSucceeded(nodes.stopGracefully(100));
        assertEquals(State.STOPPED, ep1.getState());
        assertSucceeded(endpoints.start("ep1"));
        assertEquals(State.STARTED, ep1.getState());

        String child = new File(dir, "child.xml").getPath();
        Files.write(new File(child).toPath(), CHILD_CONFIG.getBytes());
        assertSucceeded(nodes.addOrUpdateConfigFromFile(child));
        Endpoint first = childEndpoint();
        // Adding the same file again builds a new childEp instance, while the first keeps running.
        assertSucceeded(nodes.addOrUpdateConfigFromFile(child));
        Endpoint second = childEndpoint();
        assertNotSame(first, second);
        assertEquals(State.STARTED, first.getState()); // outdated, kept until purged
        assertSucceeded(nodes.purgeAllOutdatedConfigs());
        assertEquals(State.STOPPED, first.getState());
        // Unloading the file removes childEp from the configuration and stops its current
        // instance.
        assertSucceeded(nodes.unloadConfigFile(child));
        assertNull(childEndpoint());
        assertEquals(State.STOPPED, second.getState());
        assertSucceeded(nodes.addOrUpdateConfigFromFile(child));
        assertNotNull(childEndpoint());
        assertSucceeded(nodes.unloadAllChildConfigs());
        assertNull(childEndpoint());
    }

    @Test
    public void commandsRunOnBothNodesAndFailuresAreRetriedFromEitherNode() throws Exception {
        // Commands are published through nodeA, and both nodes run them.
        ClusterManager nodeA = startNodeA();
        try {
            ClusterManagement clusterA = new ClusterManagement(nodeA);
            ClusterNodeManagement nodes = new ClusterNodeManagement(nodeA);
            String levelId = nodes.changeLogLevel("test.cluster", "DEBUG");
            // Both nodes share this JVM's log4j repository, so the change is visible through
            // LogManager once both report success.
            await(levelId, 2, 0);
            assertEquals(Level.DEBUG, LogManager.getLogger("test.cluster").getLevel());
            await(nodes.changeLoggerAdditivity("test.cluster", false), 2, 0);
            assertFalse(LogManager.getLogger("test.cluster").getAdditivity());

            // The level is reset locally. Republishing creates a command with a new id that sets
            // DEBUG again.
            LogManager.getLogger("test.cluster").setLevel(Level.INFO);
            String republished = cluster.republishCommand(levelId);
            assertNotEquals(levelId, republished);
            await(republished, 2, 0);
            assertEquals(Level.DEBUG, LogManager.getLogger("test.cluster").getLevel());
            // Archiving moves the command from the current list to the archived list and keeps
            // both nodes' success results.
            cluster.archiveCommand(levelId);
            CommandView archived = cluster.getCommandView(levelId);
            assertTrue(archived.isArchived());
            assertEquals(BOTH, names(archived.getSuccessResultViews()));
            assertTrue(ids(cluster.getArchivedCommands()).contains(levelId));
            assertFalse(ids(cluster.getCurrentCommands()).contains(levelId));

            // a command of a class no node knows fails on both
            ZooKeeper zk = (ZooKeeper) nodeB.getClusteringProvider();
            // A command znode is written by hand: sequential under commands/current with the
            // ControlCommand_ prefix, holding an unknown class name, with empty success and failed
            // children. Its id is the last path segment, the prefix plus ZooKeeper's 10-digit
            // sequence number.
            String path = zk.create(nodeB.getDomainZNodeRoot() + "commands/current/ControlCommand_", "NoSuchCommand".getBytes(),
                    ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT_SEQUENTIAL);
            zk.create(path + "/success", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            zk.create(path + "/failed", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            await(path.substring(path.lastIndexOf('/') + 1), 0, 2);

            // a configuration file missing when it is added fails on both nodes; once it is there, a
            // retry asked from nodeA runs it again on nodeB (through a RetryCommandCommand) and on nodeA
            String child = new File(dir, "retried.xml").getPath();
            // The file is not written yet, so the add fails on both nodes.
            String addId = nodes.addOrUpdateConfigFromFile(child);
            await(addId, 0, 2);
            // nodeB records the failure under its current session.
            String sessionB = cluster.getDetailedNodeView("nodeB").getCurrentSession().getSessionId();
            assertTrue(ids(cluster.getSessionView("nodeB", sessionB).getFailedCommands()).contains(addId));
            try {
                // Retrying a command that did not fail is refused with IllegalStateException.
                clusterA.retryCommand(republished, "nodeB");
                fail("a command that succeeded was retried");
            } catch (IllegalStateException expected) {
            }
            Files.write(new File(child).toPath(), CHILD_CONFIG.getBytes());
            assertTrue(clusterA.retryCommand(addId, "nodeB"));
            assertTrue(clusterA.retryCommand(addId, "nodeA"));
            await(addId, 2, 0);
            // Once the retry succeeds, the command leaves the session's failed list.
            assertFalse(ids(cluster.getSessionView("nodeB", sessionB).getFailedCommands()).contains(addId));
            assertEquals(State.STARTED, childEndpoint().getState());
        } finally {
            nodeA.stop();
            // Unloads the child configuration so that later tests don't find childEp.
            ServerManager.getInstance().getConfiguration().unloadAllConfigurations();
        }
    }

    @Test
    public void backupNodeActsAsAStoppedNodeUntilItReturns() throws Exception {
        ZooKeeper zk = (ZooKeeper) nodeB.getClusteringProvider();
        String actingAsPath = nodeB.getDomainZNodeRoot() + "nodes/actingAs/nodeA";
        ClusterManager nodeA = startNodeA();
        try {
            awaitActingAsNodeA(false);
            long stopped = System.currentTimeMillis();
            nodeA.stop();
            awaitActingAsNodeA(true);
            assertTrue(System.currentTimeMillis() - stopped >= 1000); // secondsBeforeFailover
            // While nodeB acts as nodeA, the actingAs znode for nodeA exists; it is removed once
            // nodeA returns.
            assertNotNull(zk.exists(actingAsPath, false));
            nodeA = startNodeA();
            awaitActingAsNodeA(false);
            assertNull(zk.exists(actingAsPath, false));
        } finally {
            // nodeA may have been reassigned above, so this stops whichever instance is current.
            nodeA.stop();
        }
    }

    @Test
    public void aLostSessionIsRecreatedWithTheStartupTimeoutAndClosedOnStop() throws Exception {
        ClusterManager nodeA = startNodeA();
        ZooKeeper lost = (ZooKeeper) nodeA.getClusteringProvider();
        lost.close(); // its ephemeral znodes go with it
        // recreate replaces the handle that getClusteringProvider returns, with the same session
        // timeout as the lost one.
        nodeA.recreate();
        ZooKeeper recreated = (ZooKeeper) nodeA.getClusteringProvider();
        assertEquals(lost.getSessionTimeout(), recreated.getSessionTimeout());
        nodeA.stop();
        // stop closes the recreated handle, not only the lost one.
        assertFalse(recreated.getState().isAlive());
    }

    @Test
    public void commandProcessorsLetAnEventWaitForTheirInitialization() throws Exception {
        ClusterManager idle = new ClusterManager(true); // never started: the released events end in a logged error
        CommandProcessor commands = new CommandProcessor(idle);
        NodeCommandProcessor nodeCommands = new NodeCommandProcessor(idle);
        Watcher[] processors = {commands, nodeCommands};
        Runnable[] initializers = {commands::initialize, nodeCommands::initialize};
        // For each processor, an event is fired on a daemon thread and given up to 100 × 20 ms to
        // park while waiting for initialization. initialize then runs on another thread, and both
        // threads must end within 5 s each.
        for (int i = 0; i < processors.length; i++) {
            Watcher processor = processors[i];
            Thread event = daemon(() -> processor.process(new WatchedEvent(Watcher.Event.EventType.NodeChildrenChanged,
                    Watcher.Event.KeeperState.SyncConnected, "/commands")));
            for (int t = 0; t < 100 && event.getState() != Thread.State.WAITING && event.getState() != Thread.State.TIMED_WAITING; t++) {
                Thread.sleep(20);
            }
            Thread initializer = daemon(initializers[i]);
            initializer.join(5000);
            event.join(5000);
            assertFalse(initializer.isAlive() || event.isAlive());
        }
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Starts nodeA as a JVM of its own would, whose server name is not set explicitly */
    private static ClusterManager startNodeA() {
        // nodeA is built while the shared ServerManager's server name is "localhost", and the name
        // is set back to nodeB right after.
        ServerManager.getInstance().setServerName("localhost");
        ClusterManager nodeA = new ClusterManager(true);
        nodeA.setNodeName("nodeA");
        ServerManager.getInstance().setServerName("nodeB");
        nodeA.setZkConnectString(System.getProperty("test.zk.connect"));
        nodeA.setZkSessionTimeout(10);
        // Every nodeA started here shares this session file in the temp directory.
        nodeA.setZkSessionFile(new File(dir, "nodeA.session").getPath());
        nodeA.setStartupTimeout(10);
        nodeA.start();
        assertEquals(State.STARTED, nodeA.getState());
        return nodeA;
    }

    private static void assertSucceeded(String commandId) throws InterruptedException {
        // Waits for exactly one success and no failure, and asserts that the one success came from
        // nodeB.
        assertEquals(Collections.singletonList("nodeB"), names(await(commandId, 1, 0).getSuccessResultViews()));
    }

    /** Waits for the given numbers of nodes to report the success and the failure of the command */
    private static CommandView await(String commandId, int succeeded, int failed) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 seconds. Counts must match exactly, so a count
        // that overshoots keeps waiting until the AssertionError. With a count of 2, both node
        // names are checked.
        for (int i = 0; i < 100; i++) {
            CommandView view = cluster.getCommandView(commandId);
            if (view.getSuccessResultViews().size() == succeeded && view.getFailedResultViews().size() == failed) {
                if (succeeded == 2) {
                    assertEquals(BOTH, names(view.getSuccessResultViews()));
                }
                if (failed == 2) {
                    assertEquals(BOTH, names(view.getFailedResultViews()));
                }
                return view;
            }
            Thread.sleep(100);
        }
        throw new AssertionError(commandId + " was not reported by " + succeeded + " and failed by " + failed + " nodes");
    }

    /** Waits until a thread, such as a node's command processor, waits for the monitor of the given object */
    private static void awaitBlockedOn(Object monitor) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // Thread dumps are taken without monitor or synchronizer details. A thread's lock info
            // names the monitor it is blocked on or waiting for, matched here by identity hash
            // code, with up to 100 tries 50 ms apart.
            for (ThreadInfo thread : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
                if (thread.getLockInfo() != null && thread.getLockInfo().getIdentityHashCode() == System.identityHashCode(monitor)) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("nothing waited for " + monitor);
    }

    private static void awaitActingAsNodeA(boolean acting) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 seconds, then asserts so a timeout reports the
        // actual state.
        for (int i = 0; i < 100 && ServerManager.getInstance().isActingAs("nodeA") != acting; i++) {
            Thread.sleep(50);
        }
        assertEquals(acting, ServerManager.getInstance().isActingAs("nodeA"));
    }

    private static Endpoint childEndpoint() {
        // Returns null once no configuration defines childEp.
        return ServerManager.getInstance().getConfiguration().getBeansOfType(Endpoint.class).get("childEp");
    }

    private static List<String> names(List<ExecutionResultView> results) {
        List<String> names = new ArrayList<String>();
        for (ExecutionResultView result : results) {
            names.add(result.getNodeName());
        }
        // Sorted so the list can be compared with BOTH.
        Collections.sort(names);
        return names;
    }

    private static List<String> ids(List<CommandView> commands) {
        List<String> ids = new ArrayList<String>();
        for (CommandView command : commands) {
            ids.add(command.getCommandId());
        }
        return ids;
    }
}
