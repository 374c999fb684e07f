package org.dalnenex.ultraesb.clustering;

/**
 * Thrown when the cluster manager cannot complete a clustering operation, such as its startup or
 * the listening for a failover node.
 */
public class ClusteringException extends RuntimeException {

    /**
     * @param message the specific reason for the failure
     */
    public ClusteringException(String message) {
        // Unchecked, so callers need not declare or catch it.
        super(message);
    }

    /**
     * @param message the specific reason for the failure
     * @param t the actual cause of the error, normally a ZooKeeper exception
     */
    public ClusteringException(String message, Throwable t) {
        super(message, t);
    }
}
