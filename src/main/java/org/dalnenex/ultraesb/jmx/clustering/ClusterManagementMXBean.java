/*
 * Declares the JMX operations that read the cluster's nodes, their sessions and its control
 * commands. Other operations archive, republish or retry a command by its id, and two operations
 * return maps of per-node details.
 */
package org.dalnenex.ultraesb.jmx.clustering;

import java.util.List;
import java.util.Map;

import org.dalnenex.ultraesb.jmx.core.GenericMXBean;
import org.dalnenex.ultraesb.jmx.view.CommandView;
import org.dalnenex.ultraesb.jmx.view.NodeView;
import org.dalnenex.ultraesb.jmx.view.SessionView;

/**
 * JMX management of the cluster: its nodes, their sessions and the control commands published to it
 */
public interface ClusterManagementMXBean extends GenericMXBean {

    List<NodeView> getActiveNodes();

    List<NodeView> getAllNodes();

    List<CommandView> getCurrentCommands();

    List<CommandView> getArchivedCommands();

    NodeView getDetailedNodeView(String nodeName);

    SessionView getSessionView(String nodeName, String sessionId);

    CommandView getCommandView(String commandId);

    String getClusterDomain();

    int getActiveNodeCount();

    void archiveCommand(String commandId);

    String republishCommand(String commandId);

    /**
     * Unlike republishCommand, it takes a node name as well as the command id and reports its
     * outcome as a boolean.
     */
    boolean retryCommand(String commandId, String nodeName);

    Map<String, String> getJMXServiceURLs();

    Map<String, String> getZabbixAgentDetails();
}
