package org.dalnenex.ultraesb.clustering.commands;

import org.dalnenex.ultraesb.ServerManager;
import org.dalnenex.ultraesb.clustering.ClusterManager;
import org.dalnenex.ultraesb.clustering.ControlCommand;
import org.dalnenex.ultraesb.jmx.view.CommandView;

/**
 * Published to a single node to retry there a command that failed on it, when the retry is asked
 * from another node of the cluster
 */
public class RetryCommandCommand implements ControlCommand {

    /**
     * Id of the failed command; execute() fetches its view by this id.
     */
    private String commandId;

    public RetryCommandCommand() {
    }

    public RetryCommandCommand(String commandId) {
        this.commandId = commandId;
    }

    public void execute() throws Exception {
        ClusterManager clusterManager = ServerManager.getInstance().getClusterManager();
        // The view is looked up on the node that runs this command, so the retry runs where the
        // command failed.
        CommandView commandView = clusterManager.getCommandView(commandId, false);
        clusterManager.retryCommand(commandView);
    }

    public String getCommandId() {
        return commandId;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }
}
