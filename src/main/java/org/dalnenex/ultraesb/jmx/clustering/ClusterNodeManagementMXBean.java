package org.dalnenex.ultraesb.jmx.clustering;

import org.dalnenex.ultraesb.jmx.core.GenericMXBean;

/**
 * JMX management of every node of the cluster; each operation publishes a control command and
 * returns its id
 */
public interface ClusterNodeManagementMXBean extends GenericMXBean {

    /**
     * The returned id identifies the command, not the outcome; the restart happens when the nodes
     * act on it.
     */
    String roundRobinGracefulRestart(long gracePeriod, long delay);

    String roundRobinHardRestart(long delay);

    String gracefulRestart(long gracePeriod);

    String hardRestart();

    String changeLogLevel(String loggerName, String level);

    String changeLoggerAdditivity(String loggerName, boolean additivity);

    /**
     * Stops every node of the cluster, not only this one.
     */
    String stop();

    String stopGracefully(long gracePeriod);

    String start();

    /**
     * Each config operation also returns at once with the command's id.
     */
    String addOrUpdateConfigFromFile(String path);

    String unloadConfigFile(String path);

    String unloadAllChildConfigs();

    String purgeAllOutdatedConfigs();
}
