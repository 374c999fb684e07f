package org.dalnenex.ultraesb.jmx.clustering;

import org.dalnenex.ultraesb.jmx.core.GenericMXBean;

/**
 * JMX management of one artifact type on every node of the cluster; each operation publishes a
 * control command and returns its id
 */
public interface ClusterArtifactManagementMXBean extends GenericMXBean {

    /**
     * The operations of ArtifactManagementMXBean, returning the published command's id rather than
     * acting on the local node.
     */
    String start(String id);

    String stop(String id);

    String enableDebug(String id);

    String disableDebug(String id);

    String resetStatistics(String id);
}
