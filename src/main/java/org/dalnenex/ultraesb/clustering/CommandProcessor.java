/*
 * Runs newly added control commands on this node when the children of the commands node change,
 * then reports the outcome. Each event waits until initialize() has run, reads the child version
 * through the cluster manager, fetches the commands between the last handled version and that one,
 * unmarshals and executes them, then reports failures, successes and the new version. The
 * commandVersion field carries the last handled version between events. If the cluster manager is
 * no longer alive it is recreated before reporting, and its provider is closed as a ZooKeeper
 * client at the end of the event.
 */
package org.dalnenex.ultraesb.clustering;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to the change events on the list of commands.
 *
 * When a new command is issued, it will be executed
 * on the node and the result of it should be reported
 * back to the persistence layer.
 *
 */

public class CommandProcessor implements Watcher {

    private static final Logger logger = LoggerFactory.getLogger(CommandProcessor.class);

    private ClusterManager clusterManager;

    /**
     * Child version of the commands node up to which commands have been handled; the lower bound
     * of the next getCommands call.
     */
    private int commandVersion;

    /**
     * Volatile so the unsynchronized check in process sees the write made by initialize or
     * destroy.
     */
    private volatile boolean initialized = false;

    private boolean recreated = false;

    public CommandProcessor(ClusterManager clusterManager) {        
        this.clusterManager = clusterManager;
    }

    public void process(WatchedEvent watchedEvent) {
        if (!Event.EventType.NodeChildrenChanged.equals(watchedEvent.getType())) {
            return;
        }
        try {
            // sleep until the initialization of the command processor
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
            logger.info("Received a command event : {}", watchedEvent);
            // The Stat's cversion counts changes to the node's children; with commandVersion 3 and
            // a cversion of 5, getCommands(3, 5) supplies the commands to run, keyed by their
            // path.
            Stat stat = clusterManager.getCommandsStatAndRegisterWatch();            
            int currentVersion = stat.getCversion();
            Map<String, String> commands = clusterManager.getCommands(commandVersion, currentVersion);
            Map<String, String> failedCommands = new HashMap<String, String>();
            List<String> successCommands = new ArrayList<String>();
            // Each command runs on its own: an exception or a null from the unmarshaller marks
            // only that path as failed and the loop goes on.
            for (String path : commands.keySet()) {
                String command = commands.get(path);
                logger.debug("Trying to unmarshal the command from : {}", command);
                ControlCommand commandInstance = ControlCommandUnmarshaller.unmarshalCommand(command);
                logger.debug("Executing the command {}", command);
                if (commandInstance != null) {
                    try {
                        commandInstance.execute();
                        logger.info("Successfully executed the command {}", command);
                        successCommands.add(path);
                    } catch (Exception e) {
                        logger.error("Execution of the command " + command + " in the command path " +
                                path + " failed", e);
                        failedCommands.put(path, command);
                    }
                } else {
                    logger.error("Execution of the command " + command + " in the command path " + path +
                            " failed, because the command instance couldn't be constructed");
                    failedCommands.put(path, command);
                }
            }
            // Checked after the commands ran, so the reports below go through the recreated
            // manager.
            if (!clusterManager.isAlive()) {
                clusterManager.recreate();
                recreated = true;
            }
            // Advanced before reporting so reportCurrentState sends the new value; an exception
            // thrown earlier in the event leaves it unchanged.
            commandVersion = currentVersion;
            if (!failedCommands.isEmpty()) {
                logger.debug("Reporting the following failures in commands execution {}", failedCommands);
                clusterManager.reportFailedCommands(failedCommands);
            }
            if (!successCommands.isEmpty()) {
                logger.debug("Reporting the following success command executions {}", successCommands);
                clusterManager.reportSuccessCommands(successCommands);
            }
            clusterManager.reportCurrentState(commandVersion);            
        } catch (InterruptedException e) {
            logger.error("Error in registering the watch again", e);
        } catch (KeeperException e) {
            logger.error("Error in registering the watch again", e);
        } catch (Exception e) {
            logger.error("Error in processing the event {}", watchedEvent, e);
        }

        // close the recreated ZooKeeper instance after reporting
        if (recreated) {
            // Cleared before closing so a close that fails is not attempted again on a later
            // event.
            recreated = false;
            try {
                ((ZooKeeper) clusterManager.getClusteringProvider()).close();
            } catch (InterruptedException e) {
                logger.error("Failed to close the recreated cluster manager session", e);
            }
        }
    }

    public void setCommandVersion(int commandVersion) {
        this.commandVersion = commandVersion;
    }

    /**
     * Sets the flag under the monitor and wakes every thread blocked in process.
     */
    public void initialize() {
        synchronized (this) {
            initialized = true;
            notifyAll();
        }
    }

    /**
     * After this, events arriving in process block again until initialize is called.
     */
    public void destroy() {
        initialized = false;
    }

}
