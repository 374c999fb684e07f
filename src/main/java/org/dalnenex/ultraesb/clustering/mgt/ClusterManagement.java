/*
 * Serves as a JMX management bean for cluster-wide views by forwarding its calls to the
 * ClusterManager given at construction, holding no state beyond that reference. Read methods
 * choose between lists or detail levels through the boolean argument they pass to the manager. The
 * three command actions log the request at info level before delegating, and return the manager's
 * result unchanged.
 */
package org.dalnenex.ultraesb.clustering.mgt;

import java.util.List;
import java.util.Map;

import org.dalnenex.ultraesb.clustering.ClusterManager;
import org.dalnenex.ultraesb.jmx.clustering.ClusterManagementMXBean;
import org.dalnenex.ultraesb.jmx.view.CommandView;
import org.dalnenex.ultraesb.jmx.view.NodeView;
import org.dalnenex.ultraesb.jmx.view.SessionView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterManagement implements ClusterManagementMXBean {
    private ClusterManager manager;
    private static final Logger logger = LoggerFactory.getLogger(ClusterManagement.class);


    public ClusterManagement(ClusterManager manager) {
        this.manager = manager;
    }

    /**
     * Answers true without consulting the manager, so the result does not depend on any cluster
     * state.
     */
    public boolean isConnected() {
        return true;
    }

    /**
     * The flag given to getNodes separates the two lists: true here yields only active nodes, and
     * false in getAllNodes yields every node.
     */
    @Override
    public List<NodeView> getActiveNodes() {
        return manager.getNodes(true);
    }

    @Override
    public List<NodeView> getAllNodes() {
        return manager.getNodes(false);
    }

    /**
     * The flag is the archived switch: false here gives current commands, and true in
     * getArchivedCommands gives archived ones.
     */
    @Override
    public List<CommandView> getCurrentCommands() {
        return manager.getCommandViews(false);
    }

    @Override
    public List<CommandView> getArchivedCommands() {
        return manager.getCommandViews(true);
    }

    /**
     * Passing true to getNodeView asks the manager for the detailed form of the node view.
     */
    @Override
    public NodeView getDetailedNodeView(String nodeName) {
        return manager.getNodeView(nodeName, true);
    }

    @Override
    public SessionView getSessionView(String nodeName, String sessionId) {
        return manager.getSessionView(nodeName, sessionId);
    }

    @Override
    public CommandView getCommandView(String commandId) {
        return manager.getCommandView(commandId, true);
    }

    @Override
    public String getClusterDomain() {
        return manager.getDomain();
    }

    @Override
    public int getActiveNodeCount() {
        return manager.getActiveNodeCount();
    }

    /**
     * The id is logged before delegating, so the request is recorded even if the manager call then
     * throws.
     */
    @Override
    public void archiveCommand(String commandId) {
        logger.info("Archiving the command with the id : {}", commandId);
        manager.archiveCommand(commandId);
    }

    @Override
    public String republishCommand(String commandId) {
        logger.info("Republishing the command with the id : {}", commandId);
        return manager.republishCommand(commandId);
    }

    @Override
    public boolean retryCommand(String commandId, String nodeName) {
        logger.info("Retrying the command with the id : {}, on the node : {}", commandId, nodeName);
        return manager.retryCommand(commandId, nodeName);
    }

    @Override
    public Map<String, String> getJMXServiceURLs() {
         return manager.getJMXServiceURLs();
    }

    @Override
    public Map<String, String> getZabbixAgentDetails() {
         return manager.getZabbixAgentDetails();
    }
}
