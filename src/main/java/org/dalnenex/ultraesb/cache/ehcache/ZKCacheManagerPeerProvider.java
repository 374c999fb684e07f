package org.dalnenex.ultraesb.cache.ehcache;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.distribution.CachePeer;

import org.dalnenex.ultraesb.clustering.ClusterManager;
import org.dalnenex.ultraesb.clustering.util.ZooKeeperUtil;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the local RMI peer list in step with cache nodes published as ephemeral znodes under the
 * domain's cache path.
 */
public class ZKCacheManagerPeerProvider implements Watcher {

    private static final Logger logger = LoggerFactory.getLogger(ZKCacheManagerPeerProvider.class);

    public static final String CACHE_ZNODE_PATH = "cache";

    private CacheManager ehCacheManager;
    private ClusterManager clusterManager;

    private ZooKeeper zk;
    /**
     * Events arriving before start completes are held back, and events after stop are ignored.
     */
    private enum State {STARTED, STARTING, STOPPED};
    private State state = State.STOPPED;

    // <nodepath, CacheNode>
    private Map<String, CacheNode> cacheNodes = new HashMap<String, CacheNode>();

    public ZKCacheManagerPeerProvider(ClusterManager clusterManager, CacheManager ehCacheManager) {
        this.clusterManager = clusterManager;
        this.ehCacheManager = ehCacheManager;

        zk = (ZooKeeper) clusterManager.getClusteringProvider();
    }

    public void process(WatchedEvent watchedEvent) {
        // After stop the watch is not re-registered, so no further events are processed.
        if (State.STOPPED.equals(state)) {
            return;
        }
        try {
            if (Event.EventType.NodeChildrenChanged.equals(watchedEvent.getType()) &&
                    Event.KeeperState.SyncConnected.equals(watchedEvent.getState())) {
                // make it wait until provider is in started state
                if (!State.STARTED.equals(state)) synchronized (this) {
                    while (!State.STARTED.equals(state)) {
                        wait();
                    }
                }

                List<String> nodePaths = new ArrayList<String>();
                // Passing this re-arms the one-shot child watch for the next change.
                for (String child : zk.getChildren(watchedEvent.getPath(), this)) {
                    nodePaths.add(watchedEvent.getPath() + "/" + child);
                }

                // iterate over a copy, since removed nodes are dropped from the map
                for (String existingNodePath : new ArrayList<String>(cacheNodes.keySet())) {
                    // A child that has vanished, for example when an ephemeral node's session
                    // ends, has all its peers unregistered.
                    if (!nodePaths.contains(existingNodePath)) {
                        // node removed
                        for (String cachePeerURL : cacheNodes.get(existingNodePath).getCachePeerURLs()) {
                            removeCachePeer(cachePeerURL);
                        }
                        cacheNodes.remove(existingNodePath);
                    }
                }

                for (String nodePath : nodePaths) {
                    // Matched by suffix because these are full paths, unlike the bare child names
                    // in publishCachePeers.
                    if (!nodePath.endsWith("/" + clusterManager.getNodeName())) { // exclude current node
                        addCacheNode(nodePath);
                    }
                }
            } else {
                logger.debug("Event received but is not interested in processing this event {}", watchedEvent);
            }
        } catch (KeeperException e) {
            logger.error("Error in trying to discover the cache peer changes", e);
        } catch (InterruptedException e) {
            logger.error("Error in trying to discover the cache peer changes", e);
        } catch (Exception e) {
            logger.error("Error in trying to discover the cache peer changes", e);
        }
    }

    public void start() {
        // STARTING lets watcher events that fire during publishing wait instead of being dropped.
        state = State.STARTING;
        // Runs before the state becomes STARTED, so the discovery done here does not race with a
        // watcher thread.
        publishCachePeers();
        //On successful registration stages
        synchronized (this) {
            state = State.STARTED;
            notifyAll();
        }
    }

    public void stop() {
        state = State.STOPPED;
        // Removes this node's peers, so that a start in the same session publishes them again.
        try {
            zk.delete(clusterManager.getDomainZNodeRoot() + CACHE_ZNODE_PATH + "/" + clusterManager.getNodeName(), -1);
        } catch (KeeperException e) {
            logger.error("Couldn't remove the cache peers of this node from the zookeeper", e);
        } catch (InterruptedException e) {
            logger.error("Couldn't remove the cache peers of this node from the zookeeper", e);
        }
    }

    /**
     * Publishes the CachePeers of the current CacheManager to the zookeeper space in
     * domain_node/cache/[node-name]. After creating the node, publishCachePeers registers
     * the watcher to listen to the nodes under the domain_node/cache space so that the
     * local ehcache manager can keep its cache peers up to date by registering the new
     * cache peers and de-registering the dead cache peers.
     */
    public void publishCachePeers() {
        // Assumes the domain root ends with a separator, since none is added before the cache
        // segment.
        String cacheZNodePath = clusterManager.getDomainZNodeRoot() + CACHE_ZNODE_PATH;
        String cachePeersPath = cacheZNodePath + "/" + clusterManager.getNodeName();

        String cachePeers = "";

        int i = 0;
        // Only CachePeer instances are published; peers whose URL cannot be read are skipped, and
        // the counter keeps commas between the remaining ones.
        for (Object peer : ehCacheManager.getCachePeerListener("RMI").getBoundCachePeers()) {
            if (peer instanceof CachePeer) {
                CachePeer cachePeer = (CachePeer) peer;
                try {
                    cachePeers += (i != 0 ? "," : "") + cachePeer.getUrl();
                    i++;
                } catch (RemoteException e) {
                    logger.error("Couldn't retrieve the cache peers bound to the CacheManagerPeerListener", e);
                }
            }
        }
        try {
            // create the cache peers
            ZooKeeperUtil.createIfNotExists(zk, cacheZNodePath);
            // Ephemeral, so the entry disappears when this node's session ends and other nodes
            // drop its peers. Creating it again for an existing node name throws KeeperException
            // and skips discovery.
            zk.create(cachePeersPath, cachePeers.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
            // Reads the existing nodes and registers the child watch in one call, so later joins
            // and leaves are reported.
            for (String child : zk.getChildren(cacheZNodePath, this)) {
                if (!child.equals(clusterManager.getNodeName()))  // exclude current node
                    addCacheNode(cacheZNodePath + "/" + child);
            }
        } catch (KeeperException e) {
            logger.error("Couldn't create the cache space in the zookeeper at path : " + cacheZNodePath, e);
        } catch (InterruptedException e) {
            logger.error("Couldn't create the cache space in the zookeeper at path : " + cacheZNodePath, e);
        }
    }

    private void addCacheNode(String nodePath) {
        try {
            Stat stat = new Stat();
            // An empty payload splits into a single empty string, which is not a peer URL.
            List<String> newCachePeers = new ArrayList<String>(
                    Arrays.asList(new String(zk.getData(nodePath, false, stat)).split(",")));
            newCachePeers.remove("");
            // check whether this is existing new node or the version of the existing node has been changed
            if (cacheNodes.containsKey(nodePath)) {
                CacheNode currentCacheNode = cacheNodes.get(nodePath);
                // Only a newer znode modification (a new version, or the znode created again)
                // triggers an update; a repeated event for the same one leaves the peers untouched.
                if (currentCacheNode.getStat().getMzxid() < stat.getMzxid()) {
                    // remove deprecated cache peers
                    for (String existingCachePeer : new ArrayList<String>(currentCacheNode.getCachePeerURLs())) {
                        if (newCachePeers.contains(existingCachePeer)) {
                            newCachePeers.remove(existingCachePeer);
                        } else {
                            removeCachePeer(existingCachePeer);
                            currentCacheNode.removeCachePeerURL(existingCachePeer);
                        }
                    }
                    for (String remainingPeer : newCachePeers) {
                        addCachePeer(remainingPeer);
                        currentCacheNode.addCachePeerURL(remainingPeer);
                    }
                    // Records the version now applied, so the same data is not processed twice.
                    currentCacheNode.setStat(stat);
                }
            } else {
                // new cache node
                CacheNode cacheNode = new CacheNode();
                cacheNode.setStat(stat);
                for (String cachePeerUrl : newCachePeers) {
                    addCachePeer(cachePeerUrl);
                    cacheNode.addCachePeerURL(cachePeerUrl);
                }
                cacheNodes.put(nodePath, cacheNode);
            }
        } catch (KeeperException e) {
            logger.error("Error in trying to add/remove the cache peer", e);
        } catch (InterruptedException e) {
            logger.error("Error in trying to add/remove the cache peer", e);
        }
    }

    private void addCachePeer(String url) {
        ehCacheManager.getCacheManagerPeerProvider("RMI").registerPeer(url);
    }

    private void removeCachePeer(String url) {
        ehCacheManager.getCacheManagerPeerProvider("RMI").unregisterPeer(url);
    }

    /**
     * Mutable holder with no synchronization; it is only touched from start and the watcher
     * callback.
     */
    public class CacheNode {
        private Stat stat;
        private List<String> cachePeerURLs = new ArrayList<String>();

        public void setStat(Stat stat) {
            this.stat = stat;
        }

        public Stat getStat() {
            return stat;
        }

        public void addCachePeerURL(String url) {
            cachePeerURLs.add(url);
        }

        public void removeCachePeerURL(String url) {
            cachePeerURLs.remove(url);
        }

        public List<String> getCachePeerURLs() {
            return cachePeerURLs;
        }
    }
}
