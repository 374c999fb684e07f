package org.dalnenex.ultraesb.jmx;

/**
 * Constants shared by the JMX management of the bus
 */
public final class JMXConstants {

    /**
     * No instances; only the nested constants are used.
     */
    private JMXConstants() {
        // constants only
    }

    /**
     * The artifact types that have an ArtifactManagementMXBean
     */
    public enum ArtifactType {
        /**
         * Each value names one ArtifactManagementMXBean.
         */
        ENDPOINT,
        SEQUENCE,
        PROXY_SERVICE
    }
}
