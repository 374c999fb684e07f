/*
 * Runs two ehcache CacheManagers from conf/ehcache.xml in one JVM against a ZooKeeper server
 * started in process. It checks that ZKCacheManagerPeerProvider publishes each node's RMI address
 * for the DISTRIBUTED cache under DOMAIN_ROOT + "cache/<node>", and keeps each manager's list of
 * remote peers in step with the other node's znode. Each test gets a fresh server and temporary
 * data directory. Every client, cache manager and provider a test creates is recorded in a list so
 * that stopAll can release it. Nodes are stubbed by ClusterManager subclasses that only supply the
 * ZooKeeper handle, domain root and node name.
 */
package org.dalnenex.ultraesb.cache.ehcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.distribution.RMICacheManagerPeerProvider;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.dalnenex.ultraesb.clustering.ClusterManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two cache nodes on conf/ehcache.xml finding each other's RMI peers through an in-process ZooKeeper
 */
public class ZKCacheManagerPeerProviderTest {

    /**
     * Ends in a slash because paths are built by appending "cache/..." to it. The tests create
     * /ultraesb and /ultraesb/test themselves before any provider starts.
     */
    private static final String DOMAIN_ROOT = "/ultraesb/test/";

    private File dataDir;
    private ZooKeeperServer server;
    private ServerCnxnFactory factory;
    private final List<ZooKeeper> clients = new ArrayList<ZooKeeper>();
    private final List<CacheManager> cacheManagers = new ArrayList<CacheManager>();
    private final List<ZKCacheManagerPeerProvider> providers = new ArrayList<ZKCacheManagerPeerProvider>();

    @Before
    public void startZooKeeper() throws Exception {
        System.setProperty("ultra.cache.rmi.host", "127.0.0.1");
        System.setProperty("ultra.cache.rmi.port", "0");
        // The standard RMI property for the host that exported stubs advertise, pinned to loopback
        // so the two managers reach each other locally.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        dataDir = Files.createTempDirectory("zk-cache").toFile();
        // Snapshots and transaction log share the one temp directory; the tick time is 2000 ms.
        server = new ZooKeeperServer(dataDir, dataDir, 2000);
        // Port 0 takes a free ephemeral port, and connect() reads it back through getLocalPort. At
        // most 10 client connections are allowed.
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        factory.startup(server);
    }

    @After
    public void stopAll() throws Exception {
        // Providers stop before their sessions close, and cache managers and the server go last.
        for (ZKCacheManagerPeerProvider provider : providers) {
            provider.stop();
        }
        for (ZooKeeper zk : clients) {
            zk.close();
        }
        for (CacheManager cacheManager : cacheManagers) {
            cacheManager.shutdown();
        }
        factory.shutdown();
        server.shutdown();
        // Reverse order lists children before their parent directory, since File.delete fails on a
        // non-empty directory.
        Files.walk(dataDir.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        System.clearProperty("ultra.cache.rmi.host");
        System.clearProperty("ultra.cache.rmi.port");
        System.clearProperty("java.rmi.server.hostname");
    }

    @Test
    public void peersFollowTheCacheZNodes() throws Exception {
        ZooKeeper zk1 = connect();
        zk1.create("/ultraesb", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        zk1.create("/ultraesb/test", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        CacheManager cache1 = cacheManager("node1");
        CacheManager cache2 = cacheManager("node2");

        startProvider("node1", zk1, cache1);
        String published = new String(zk1.getData(DOMAIN_ROOT + "cache/node1", false, null));
        // The published data has the RMI URL form //host:port/cacheName.
        assertTrue(published, published.matches("//127\\.0\\.0\\.1:\\d+/DISTRIBUTED"));

        // node2 finds node1 while publishing; node1 learns of node2 through its child watch
        ZooKeeper zk2 = connect();
        ZKCacheManagerPeerProvider provider2 = startProvider("node2", zk2, cache2);
        // node2 sees node1 immediately because it reads the existing znodes while publishing.
        // node1 only hears of node2 through a watch, so its count is polled.
        assertEquals(1, peerCount(cache2));
        awaitPeerCount(cache1, 1);

        cache1.getCache("DISTRIBUTED").put(new Element("order", "42"));
        // Replication between the managers is asynchronous, so the copy is polled for up to 10
        // seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (cache2.getCache("DISTRIBUTED").get("order") == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals("42", cache2.getCache("DISTRIBUTED").get("order").getObjectValue());

        // node2 leaves as a node stops: its provider first, then its session, which takes its
        // ephemeral znode; its cache still runs, so only ZooKeeper tells node1
        provider2.stop();
        zk2.close();
        awaitPeerCount(cache1, 0);
    }

    @Test
    public void aStartInTheSameSessionPublishesAgain() throws Exception {
        CacheManager cache1 = cacheManager("node1");
        startProvider("node1", connectToDomain(), cache1);
        ZooKeeper zk2 = connect();
        CacheManager cache2 = cacheManager("node2");
        // node2's cache manager stops and starts again while its session lives on
        startProvider("node2", zk2, cache2).stop();
        cache2.shutdown();
        // The new manager named node2 gets its own RMI listener, so the provider started on it in
        // the still-live session must publish again for node1 to find it.
        CacheManager again = cacheManager("node2");
        startProvider("node2", zk2, again);
        assertEquals(1, peerCount(again));
        awaitPeerCount(cache1, 1);
    }

    @Test
    public void aChangeWhileStartingWaitsForTheStart() throws Exception {
        ZooKeeper zk1 = connectToDomain();
        // node2 is published before node1 starts, so node1's start has one peer to find.
        startProvider("node2", connect(), cacheManager("node2"));
        CacheManager cache1 = cacheManager("node1");
        // The override fires a NodeChildrenChanged event on another thread before the real publish
        // runs. The test passes only if that event, racing with the start, neither deadlocks start
        // nor leaves node1 without node2 as its peer.
        ZKCacheManagerPeerProvider provider = new ZKCacheManagerPeerProvider(clusterNode("node1", zk1), cache1) {
            @Override
            public void publishCachePeers() {
                // a cache node joins while this one is still publishing
                Thread watcher = new Thread(() -> process(new WatchedEvent(Watcher.Event.EventType.NodeChildrenChanged,
                        Watcher.Event.KeeperState.SyncConnected, DOMAIN_ROOT + "cache")));
                watcher.setDaemon(true);
                watcher.start();
                // The loop ends once the watcher thread has finished or parked (BLOCKED, WAITING
                // or TIMED_WAITING), so the event is already in flight when
                // super.publishCachePeers runs.
                while (watcher.getState() == Thread.State.NEW || watcher.getState() == Thread.State.RUNNABLE) {
                    Thread.yield();
                }
                super.publishCachePeers();
            }
        };
        providers.add(provider);
        // start runs on a daemon thread with a bounded join, so a deadlock fails the assertion
        // instead of hanging the run.
        Thread starter = new Thread(provider::start);
        starter.setDaemon(true);
        starter.start();
        starter.join(10000);
        assertFalse("start is blocked", starter.isAlive());
        assertEquals(1, peerCount(cache1));
    }

    private ZooKeeper connectToDomain() throws Exception {
        ZooKeeper zk = connect();
        zk.create("/ultraesb", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        zk.create("/ultraesb/test", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        return zk;
    }

    private ZooKeeper connect() throws Exception {
        final CountDownLatch connected = new CountDownLatch(1);
        // The session timeout is 5000 ms. The latch opens only on SyncConnected, so callers get a
        // connected session or a failed assertion after 10 seconds.
        ZooKeeper zk = new ZooKeeper("127.0.0.1:" + factory.getLocalPort(), 5000, event -> {
            if (Watcher.Event.KeeperState.SyncConnected.equals(event.getState())) {
                connected.countDown();
            }
        });
        clients.add(zk);
        assertTrue(connected.await(10, TimeUnit.SECONDS));
        return zk;
    }

    private CacheManager cacheManager(String name) {
        // Each manager parses the file anew and takes its own name, so the two can coexist in one
        // JVM.
        Configuration configuration = ConfigurationFactory.parseConfiguration(new File("conf/ehcache.xml"));
        configuration.setName(name);
        CacheManager cacheManager = new CacheManager(configuration);
        cacheManagers.add(cacheManager);
        return cacheManager;
    }

    private ZKCacheManagerPeerProvider startProvider(String nodeName, ZooKeeper zk, CacheManager cacheManager) {
        ZKCacheManagerPeerProvider provider = new ZKCacheManagerPeerProvider(clusterNode(nodeName, zk), cacheManager);
        providers.add(provider);
        provider.start();
        return provider;
    }

    private static ClusterManager clusterNode(final String nodeName, final ZooKeeper zk) {
        // The stub is never started; only the handle, the domain root and the node name are
        // overridden.
        return new ClusterManager(true) {
            @Override
            public Object getClusteringProvider() {
                return zk;
            }

            @Override
            public String getDomainZNodeRoot() {
                return DOMAIN_ROOT;
            }

            @Override
            public String getNodeName() {
                return nodeName;
            }
        };
    }

    private static int peerCount(CacheManager cacheManager) {
        // The cast assumes conf/ehcache.xml declares a peer provider named "RMI". The count is
        // that provider's remote peers for the DISTRIBUTED cache.
        return ((RMICacheManagerPeerProvider) cacheManager.getCacheManagerPeerProvider("RMI"))
                .listRemoteCachePeers(cacheManager.getCache("DISTRIBUTED")).size();
    }

    /**
     * Polls every 100 ms for up to 10 seconds, then asserts once more so a timeout reports the
     * actual count.
     */
    private static void awaitPeerCount(CacheManager cacheManager, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (peerCount(cacheManager) != count && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(count, peerCount(cacheManager));
    }
}
