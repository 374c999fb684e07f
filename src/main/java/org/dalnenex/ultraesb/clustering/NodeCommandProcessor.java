package org.dalnenex.ultraesb.clustering;

import org.dalnenex.ultraesb.clustering.util.ZooKeeperUtil;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to the changes to the commands that are to be executed on a node.
 * The results of the execution should be reported back to the persistence layer.
 *
 */

public class NodeCommandProcessor implements Watcher {

    private static final Logger logger = LoggerFactory.getLogger(NodeCommandProcessor.class);

    /**
     * Index of the next command to run. Commands are numbered by the child version of commandPath.
     */
    private int commandVersion;

    private ZooKeeper zk;

    private String commandPath;

    /**
     * volatile so the unsynchronized check in process() sees initialize().
     */
    private volatile boolean initialized;


    /**
     * Create a Node command processor.
     *
     * @param clusterManager The {@link ClusterManager} providing the ZooKeeper client
     */
    public NodeCommandProcessor(ClusterManager clusterManager) {
        // The client is captured once, at construction.
        this.zk = (ZooKeeper)clusterManager.getClusteringProvider();
    }

    /**
     * Process the WatchedEvent received from ZooKeeper
     *
     * @param watchedEvent Received WatchedEvent
     */
    public void process(WatchedEvent watchedEvent) {

        if (!Event.EventType.NodeChildrenChanged.equals(watchedEvent.getType())) {
            return;
        }

        Stat stat = new Stat();

        try {

            if (!initialized) {
                synchronized (this) {
                    while (!initialized) {
                        try {
                            wait(); // releases the monitor, for initialize() to take it
                        } catch (InterruptedException ignore) {
                        }
                    }
                }
            }

            // Passing this re-arms the watch. The call also fills stat with the current child
            // version.
            zk.getChildren(commandPath, this, stat);
            // Each index from commandVersion up to the child version is taken as one command.
            // Version 3 with cversion 5 runs commands 3 and 4.
            for (int i = commandVersion; i < stat.getCversion(); i++) {
                String nodeCommandPath = null;
                try {
                    nodeCommandPath = commandPath + ClusteringConstants.ZooKeeperZNodePaths.SEPARATOR +
                            ClusteringConstants.ZooKeeperZNodePaths.COMMAND_PREFIX + ZooKeeperUtil.generateCommandSuffix(i);
                    String command = ZooKeeperUtil.getIfExists(zk, nodeCommandPath);
                    ControlCommand controlCommand = ControlCommandUnmarshaller.unmarshalCommand(command);
                    // A null from the unmarshaller throws here and is recorded as failed like any
                    // other exception.
                    controlCommand.execute();
                    zk.create(nodeCommandPath + ClusteringConstants.ZooKeeperZNodePaths.SEPARATOR +
                            ClusteringConstants.ZooKeeperZNodePaths.COMMAND_SUCCESS_PATH_NAME, new byte[0],
                            ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                } catch (Exception e) {
                    // If creating this marker throws, the loop is left. commandVersion is then not
                    // advanced, and the whole range is run again on the next event.
                    zk.create(nodeCommandPath + ClusteringConstants.ZooKeeperZNodePaths.SEPARATOR +
                            ClusteringConstants.ZooKeeperZNodePaths.COMMAND_FAILED_PATH_NAME, new byte[0],
                            ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                }
            }
            // Advanced only after every command in the range has a success or failed marker.
            commandVersion = stat.getCversion();
        } catch (Exception e) {
            logger.error("Error in trying to fetch the node commands", e);
        }
    }

    /**
     * Set the command version
     * @param commandVersion of type int
     */
    public void setCommandVersion(int commandVersion) {
        this.commandVersion = commandVersion;
    }

    /**
     * Set the command path
     * @param commandPath The path of the commands that are issued to the node
     */
    public void setCommandPath(String commandPath) {
        this.commandPath = commandPath;
    }

    /**
     * Initialize the command processor
     */
    public void initialize() {
        synchronized (this) {
            initialized = true;
            notifyAll();
        }
    }

    /**
     * Destroy the command processor
     */
    public void destroy() {        
        initialized = false;
    }
}
