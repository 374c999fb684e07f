package org.dalnenex.ultraesb.jmx.core;

/**
 * The operations common to the managements of the artifacts (endpoints, sequences and proxy services),
 * each on the artifact identified by the given id
 */
public interface ArtifactManagementMXBean extends GenericMXBean {

    /**
     * Starts the artifact identified by the given id
     * @param id the id of the artifact to be started
     */
    void start(String id);

    /**
     * Stops the artifact identified by the given id
     * @param id the id of the artifact to be stopped
     */
    void stop(String id);

    /**
     * Enables debug for the artifact identified by the given id
     * @param id the id of the artifact
     */
    void enableDebug(String id);

    /**
     * Disables debug for the artifact identified by the given id
     * @param id the id of the artifact
     */
    void disableDebug(String id);

    /**
     * Resets the statistics of the artifact identified by the given id
     * @param id the id of the artifact
     */
    void resetStatistics(String id);
}
