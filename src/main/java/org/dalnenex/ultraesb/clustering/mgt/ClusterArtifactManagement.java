/*
 * Exposes over JMX the start, stop, debug switching and statistics reset of artifacts of one type
 * across the cluster. Every operation goes through publish, which wraps the artifact type fixed at
 * construction, the given id and an operation into an ArtifactManagementCommand. It hands that
 * command to the cluster manager and passes the manager's returned string back unchanged.
 */
package org.dalnenex.ultraesb.clustering.mgt;

import org.dalnenex.ultraesb.clustering.ClusterManager;
import org.dalnenex.ultraesb.clustering.commands.ArtifactManagementCommand;
import org.dalnenex.ultraesb.jmx.JMXConstants;
import org.dalnenex.ultraesb.jmx.clustering.ClusterArtifactManagementMXBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages one type of artifact on every node of the cluster. Each operation publishes an
 * {@link ArtifactManagementCommand} to the cluster and returns the string that publishControlCommand
 * returns.
 */
public class ClusterArtifactManagement implements ClusterArtifactManagementMXBean {
    private ClusterManager clusterManager;
    /**
     * Fixed for the life of this object, so one instance serves a single artifact type, and every
     * command it publishes carries this type.
     */
    private JMXConstants.ArtifactType type;
    private static final Logger logger = LoggerFactory.getLogger(ClusterArtifactManagement.class);

    public ClusterArtifactManagement(ClusterManager clusterManager, JMXConstants.ArtifactType type) {
        this.clusterManager = clusterManager;
        this.type = type;
    }

    /**
     * Returns true unconditionally; no connection is checked here.
     */
    public boolean isConnected() {
        return true;
    }

    @Override
    public String start(String id) {
        return publish(id, ArtifactManagementCommand.Operation.START);
    }

    @Override
    public String stop(String id) {
        return publish(id, ArtifactManagementCommand.Operation.STOP);
    }

    @Override
    public String enableDebug(String id) {
        return publish(id, ArtifactManagementCommand.Operation.ENABLE_DEBUG);
    }

    @Override
    public String disableDebug(String id) {
        return publish(id, ArtifactManagementCommand.Operation.DISABLE_DEBUG);
    }

    @Override
    public String resetStatistics(String id) {
        return publish(id, ArtifactManagementCommand.Operation.RESET_STATISTICS);
    }

    /**
     * Logs before publishing, so the operation is recorded even when publishControlCommand throws.
     */
    private String publish(String id, ArtifactManagementCommand.Operation operation) {
        logger.info("Publishing the {} command for the {} with id : {}, into the cluster", operation, type, id);
        return clusterManager.publishControlCommand(new ArtifactManagementCommand(type, id, operation));
    }
}
