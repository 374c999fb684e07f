package org.dalnenex.ultraesb.clustering.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dalnenex.ultraesb.ServerManager;
import org.dalnenex.ultraesb.clustering.ClusterManager;
import org.dalnenex.ultraesb.clustering.ControlCommand;
import org.dalnenex.ultraesb.jmx.view.NodeView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restarts the bus elements of the node. A graceful restart first waits up to the grace period
 * (milliseconds) for the messages in flight; a round robin restart makes the nodes restart one after
 * another, each waiting its place among the sorted names of the active nodes times the delay
 * (milliseconds).
 */
public class ServerRestartCommand implements ControlCommand {

    private static final Logger logger = LoggerFactory.getLogger(ServerRestartCommand.class);

    public enum RestartAlgorithm {
        ROUND_ROBIN_GRACEFUL_RESTART,
        ROUND_ROBIN_HARD_RESTART,
        GRACEFUL_RESTART,
        HARD_RESTART
    }

    /**
     * Defaults are a hard restart, a 30 s grace period and 30 s between round robin turns.
     */
    private RestartAlgorithm algorithm = RestartAlgorithm.HARD_RESTART;
    private long gracePeriod = 30000;
    private long delay = 30000;

    public ServerRestartCommand() {
    }

    /**
     * @param graceful chooses the graceful or the hard restart as the algorithm, until one is set
     */
    public ServerRestartCommand(boolean graceful) {
        this.algorithm = graceful ? RestartAlgorithm.GRACEFUL_RESTART : RestartAlgorithm.HARD_RESTART;
    }

    public void execute() throws Exception {
        // gracePeriod is passed either way; only the graceful variants wait for messages in
        // flight.
        boolean graceful = algorithm == RestartAlgorithm.GRACEFUL_RESTART ||
                algorithm == RestartAlgorithm.ROUND_ROBIN_GRACEFUL_RESTART;
        if (algorithm == RestartAlgorithm.ROUND_ROBIN_GRACEFUL_RESTART ||
                algorithm == RestartAlgorithm.ROUND_ROBIN_HARD_RESTART) {
            ClusterManager clusterManager = ServerManager.getInstance().getClusterManager();
            List<String> activeNodes = new ArrayList<String>();
            for (NodeView node : clusterManager.getNodes(true)) {
                activeNodes.add(node.getNodeName());
            }
            // Sorting gives every node the same order, so each computes its own distinct slot.
            Collections.sort(activeNodes);
            // Slot times delay, e.g. the third of three nodes with 30000 ms waits 60000 ms; a node
            // missing from the list gets -1, clamped to 0, and restarts at once.
            long wait = Math.max(activeNodes.indexOf(clusterManager.getNodeName()), 0) * delay;
            logger.info("Waiting {} milliseconds for the turn of this node to restart", wait);
            // Blocks the calling thread for the whole wait before restarting.
            Thread.sleep(wait);
        }
        logger.info("Restarting the server with the algorithm {}", algorithm);
        ServerManager.getInstance().restart(graceful, gracePeriod);
    }

    public RestartAlgorithm getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(RestartAlgorithm algorithm) {
        this.algorithm = algorithm;
    }

    public long getGracePeriod() {
        return gracePeriod;
    }

    public void setGracePeriod(long gracePeriod) {
        this.gracePeriod = gracePeriod;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
