package org.dalnenex.ultraesb.clustering;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dalnenex.ultraesb.ServerManager;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the activation of failovers in different nodes
 *
 */
public class FailoverProcessor implements Watcher {

    private static final Logger logger = LoggerFactory.getLogger(FailoverProcessor.class);

    /**
     * Maps a server name to the servers that back it up. This server watches every key whose list
     * contains its own name.
     */
    private Map<String, List<String>> failoverMatrix = Collections.<String, List<String>>emptyMap();
    /**
     * Wait in seconds after a watched server's aliveness ZNode is deleted before acting as that
     * server.
     */
    private int secondsBeforeFailover = 0;
    private boolean failoverMissingNodesAtStartup = false;
    /**
     * Used only by start(), when failoverMissingNodesAtStartup is set, for watched servers already
     * absent at startup.
     */
    private long secondsBeforeFailoverAtStartup = 30;

    private ClusterManager cm;
    /**
     * At most one pending activator per watched server. Guarded by synchronizing on this map, and
     * each activator removes its own entry when done.
     */
    private final Map<String, Thread> activatorThreads = new HashMap<String, Thread>();


    public void start(ClusterManager cm) {
        this.cm = cm;
        for (Map.Entry<String, List<String>> foEntry : failoverMatrix.entrySet()) {
            // A false result from listenToFailover is taken to mean the watched server is down. 30
            // seconds becomes a delay of 30000 ms.
            if (foEntry.getValue().contains(ServerManager.getInstance().getServerName())) {
                final String actingServerName = foEntry.getKey();
                /* the following retrieves the aliveness of the watched server with the setting of a new watch */
                // in case of the aliveness notifying path doe not exists, start the fail-over activation,
                // if the failover missing nodes before at the startup are enabled
                if (!cm.listenToFailover(actingServerName) && failoverMissingNodesAtStartup) {
                    startFailOver(actingServerName,
                            secondsBeforeFailoverAtStartup * 1000);
                }
            }
        }
    }


    public void process(WatchedEvent watchedEvent) {
        String path = watchedEvent.getPath();
        // The node name is the last path segment, so "a/b/node1" gives "node1".
        String nodeName = path.substring(path.lastIndexOf('/') + 1);
        try {
            logger.debug("Received an event {}", watchedEvent);
            // ZooKeeper watches fire once, so the finally block re-registers this one whatever the
            // outcome.
            switch (watchedEvent.getType()) {
                case NodeCreated:   // aliveness ephemeral node of the server node is created
                    stopFailOver(nodeName);
                    break;
                case NodeDeleted:   // aliveness ephemeral node of the server node is deleted
                    // code here should not take long time to execute as the watches are triggered (from the call back of
                    // the process method) in a serial fashion in the ZooKeeper library. Amount of time we take from this
                    // logic affects the delay in notifying the other watches
                    startFailOver(nodeName, secondsBeforeFailover * 1000L);
                    break;
                case NodeChildrenChanged:
                    // this doesn't listen to the children changes
                default:
                    break;
            }
        } catch (Exception e) {
            logger.error("Error in processing the backup request for event : {}", watchedEvent, e);
        } finally {
            // register the watch again
            cm.listenToFailover(nodeName);
        }
    }

    private void startFailOver(String actingServerName, long delay) {
        synchronized (activatorThreads) {
            // A second request while one is pending is ignored. The first delay stands.
            if (!activatorThreads.containsKey(actingServerName)) {
                Thread activatorThread = new Thread(new FailoverActivator(cm, actingServerName, delay), "fo-activator-" + actingServerName);
                activatorThreads.put(actingServerName, activatorThread);
                activatorThread.start(); 
            } else {
                logger.error("Server is already being activated to backup the node {}", actingServerName);
            }
        }
    }

    private void stopFailOver(String nodeName) {        
        logger.debug("Start stopping acting as {}", nodeName);
        // After stopping, aliveness is checked again. If the server vanished meanwhile, failover
        // is scheduled anew.
        if (ServerManager.getInstance().isActingAs(nodeName)) {
            ServerManager.getInstance().stopActingAs(nodeName);
            logger.info("Stopped acting as {}", nodeName);
            if (!cm.listenToFailover(nodeName)) {
                logger.debug("Verification failed after stopping acting as {}", nodeName);
                startFailOver(nodeName, secondsBeforeFailover * 1000L);
            }
        } else {
            logger.debug("Server is not acting as {}",nodeName);
            synchronized (activatorThreads) {
                if (activatorThreads.containsKey(nodeName)) {
                    logger.debug("Server was waiting to act as {} and it re-joined", nodeName);
                    // The interrupt only cuts the sleep short. The activator then re-checks
                    // aliveness itself and does not act if the server is back.
                    activatorThreads.get(nodeName).interrupt();                    
                }
            }
        }
    }

    /**
     * Values are comma-separated and trimmed, so {"a": "b, c"} maps a to [b, c]. Replaces the
     * whole matrix, which start() reads, so it must be set before start().
     */
    public void setFailoverNodeMatrix(Map failoverNodeMatrix) {
        Map<String, List<String>> failoverMatrix = new HashMap<String, List<String>>();
        for (Object nodeName : failoverNodeMatrix.keySet()) {
            String[] failoverNodes = failoverNodeMatrix.get(nodeName).toString().split(",");
            List<String> foNodeList = new ArrayList<String>(failoverNodes.length);
            for (String failoverNode : failoverNodes) {
                foNodeList.add(failoverNode.trim());
            }
            failoverMatrix.put(nodeName.toString(), foNodeList);
        }
        this.failoverMatrix = failoverMatrix;
    }

    public void setSecondsBeforeFailover(int secondsBeforeFailover) {
        this.secondsBeforeFailover = secondsBeforeFailover;
    }

    public void setFailoverMissingNodesAtStartup(boolean failoverMissingNodesAtStartup) {
        this.failoverMissingNodesAtStartup = failoverMissingNodesAtStartup;
    }

    public void setSecondsBeforeFailoverAtStartup(long secondsBeforeFailoverAtStartup) {
        this.secondsBeforeFailoverAtStartup = secondsBeforeFailoverAtStartup;
    }

    /**
     * Sleeps for the delay, then re-checks aliveness under the lock and acts only if the server is
     * still absent.
     */
    private class FailoverActivator implements Runnable {

        private String backupOfServer;
        private ClusterManager cm;
        private long delay;

        public FailoverActivator(ClusterManager cm, String backupOfServer, long delay) {            
            this.cm = cm;
            this.backupOfServer = backupOfServer;
            this.delay = delay;
        }

        public void run() {
            logger.debug("Waiting for {} seconds before acting as {}", delay / 1000, backupOfServer);
            try {
                // An interrupt ends the wait early but does not cancel the activator. The check
                // below decides.
                Thread.sleep(delay);
            } catch (InterruptedException ignore) {
            }

            synchronized (activatorThreads) {
                try {
                // verify the aliveness of that node before activating the fail over
                    if (!cm.listenToFailover(backupOfServer)) {
                        logger.debug("Starting to act as {}", backupOfServer);
                        ServerManager.getInstance().startActingAs(backupOfServer);
                        logger.info("Started to act as {}",backupOfServer);
                    } else {
                        logger.info("The Server {} has re-joined and hence abandoning the scheduled failover acting",backupOfServer);
                    }
                } finally {
                    // Removed under the same lock startFailOver uses, so a later request can start
                    // a new activator.
                    activatorThreads.remove(backupOfServer);
                }
            }
        }
    }


}
