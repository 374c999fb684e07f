/*
 * Turns JMX operator requests into cluster control commands. Each operation builds one command
 * object (server restart, start or stop, log level, logger additivity or configuration
 * management), sets its options, hands it to ClusterManager.publishControlCommand and returns that
 * call's string result. Every operation logs the request at info level before publishing. Only the
 * manager reference is kept, so the operations share no other state and need no particular call
 * order.
 */
package org.dalnenex.ultraesb.clustering.mgt;

import org.dalnenex.ultraesb.clustering.ClusterManager;
import org.dalnenex.ultraesb.clustering.commands.ConfigManagementCommand;
import org.dalnenex.ultraesb.clustering.commands.LogLevelChangeCommand;
import org.dalnenex.ultraesb.clustering.commands.LoggerAdditivityChangeCommand;
import org.dalnenex.ultraesb.clustering.commands.ServerRestartCommand;
import org.dalnenex.ultraesb.clustering.commands.ServerStartStopCommand;
import org.dalnenex.ultraesb.jmx.clustering.ClusterNodeManagementMXBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterNodeManagement implements ClusterNodeManagementMXBean {
    private ClusterManager clusterManager;
    private static final Logger logger = LoggerFactory.getLogger(ClusterNodeManagement.class);

    public ClusterNodeManagement(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    /**
     * Returns true unconditionally, without checking the manager.
     */
    public boolean isConnected() {
        return true;
    }

    /**
     * A gracePeriod or delay of zero or less is never set, so the command keeps its own value for
     * it; for example, gracePeriod 0 with delay 5000 sets only the delay.
     */
    @Override
    public String roundRobinGracefulRestart(long gracePeriod, long delay) {
        logger.info("Publishing the round-robin server restart command with grace period : {}, and delay : {}, into the cluster",
                    gracePeriod, delay);
        ServerRestartCommand command = new ServerRestartCommand(true);
        // All four restart operations build the same command type with the same constructor
        // argument; the algorithm set here is what tells them apart.
        command.setAlgorithm(ServerRestartCommand.RestartAlgorithm.ROUND_ROBIN_GRACEFUL_RESTART);
        if (gracePeriod > 0) {
            command.setGracePeriod(gracePeriod);
        }
        if (delay > 0) {
            command.setDelay(delay);
        }
        return clusterManager.publishControlCommand(command);
    }

    /**
     * Only the delay can be tuned here, and it is skipped when zero or negative.
     */
    @Override
    public String roundRobinHardRestart(long delay) {
        logger.info("Publishing the round-robin server restart command with the delay : {}, into the cluster", delay);
        ServerRestartCommand command = new ServerRestartCommand(true);
        command.setAlgorithm(ServerRestartCommand.RestartAlgorithm.ROUND_ROBIN_HARD_RESTART);
        if (delay > 0) {
            command.setDelay(delay);
        }
        return clusterManager.publishControlCommand(command);
    }

    /**
     * As in the round-robin variant, a grace period of zero or less leaves the command's own value
     * in place.
     */
    @Override
    public String gracefulRestart(long gracePeriod) {
        logger.info("Publishing the graceful server restart command with grace period : {}, into the cluster",
                    gracePeriod);
        ServerRestartCommand command = new ServerRestartCommand(true);
        command.setAlgorithm(ServerRestartCommand.RestartAlgorithm.GRACEFUL_RESTART);
        if (gracePeriod > 0) {
            command.setGracePeriod(gracePeriod);
        }
        return clusterManager.publishControlCommand(command);
    }

    /**
     * No grace period or delay is set, so the command carries only its algorithm.
     */
    @Override
    public String hardRestart() {
        logger.info("Publishing the hard server restart command into the cluster");
        ServerRestartCommand command = new ServerRestartCommand(true);
        command.setAlgorithm(ServerRestartCommand.RestartAlgorithm.HARD_RESTART);
        return clusterManager.publishControlCommand(command);
    }

    /**
     * Logger name and level are passed through as given; nothing here checks them before
     * publishing.
     */
    @Override
    public String changeLogLevel(String loggerName, String level) {
        logger.info("Publishing the change log level command with logger name : {}, and log level : {}, into the cluster",
                    loggerName, level);
        LogLevelChangeCommand command = new LogLevelChangeCommand(loggerName, level);
        return clusterManager.publishControlCommand(command);
    }

    @Override
    public String changeLoggerAdditivity(String loggerName, boolean additivity) {
        logger.info("Publishing the change logger additivity command with logger name : {}, and additivity : {}, into the cluster",
                    loggerName, additivity);
        LoggerAdditivityChangeCommand command = new LoggerAdditivityChangeCommand(loggerName, additivity);
        return clusterManager.publishControlCommand(command);
    }

    /**
     * Stop and start differ only in the boolean given to ServerStartStopCommand: false here, true
     * in start.
     */
    @Override
    public String stop() {
        logger.info("Publishing the server stop command into the cluster");
        ServerStartStopCommand command = new ServerStartStopCommand(false);
        return clusterManager.publishControlCommand(command);
    }

    /**
     * Unlike the restart operations, the grace period goes to the constructor without a positivity
     * check, so zero or negative values are published as given.
     */
    @Override
    public String stopGracefully(long gracePeriod) {
        logger.info("Publishing the graceful server stop command with grace period : {}, into the cluster",
                    gracePeriod);
        ServerStartStopCommand command = new ServerStartStopCommand(false, true, gracePeriod);
        return clusterManager.publishControlCommand(command);
    }

    @Override
    public String start() {
        logger.info("Publishing the server start command into the cluster");
        ServerStartStopCommand command = new ServerStartStopCommand(true);
        return clusterManager.publishControlCommand(command);
    }

    /**
     * The file path is placed in the command together with the ADD_OR_UPDATE action.
     */
    @Override
    public String addOrUpdateConfigFromFile(String path) {
        logger.info("Publishing the configuration add or update command with file path : {}, into the cluster", path);
        ConfigManagementCommand command = new ConfigManagementCommand(ConfigManagementCommand.Action.ADD_OR_UPDATE,
                                                                      path);
        return clusterManager.publishControlCommand(command);
    }

    @Override
    public String unloadConfigFile(String path) {
        logger.info("Publishing the unload configuration command with file path : {}, into the cluster", path);
        ConfigManagementCommand command = new ConfigManagementCommand(ConfigManagementCommand.Action.UNLOAD, path);
        return clusterManager.publishControlCommand(command);
    }

    /**
     * The null path is what separates this from unloadConfigFile, which sends the same UNLOAD
     * action with a file path.
     */
    @Override
    public String unloadAllChildConfigs() {
        logger.info("Publishing the unload all configurations command into the cluster");
        ConfigManagementCommand command = new ConfigManagementCommand(ConfigManagementCommand.Action.UNLOAD, null);
        return clusterManager.publishControlCommand(command);
    }

    /**
     * The PURGE action is likewise published with a null path, so no file is named in the command.
     */
    @Override
    public String purgeAllOutdatedConfigs() {
        logger.info("Publishing the purge all outdated configurations command into the cluster");
        ConfigManagementCommand command = new ConfigManagementCommand(ConfigManagementCommand.Action.PURGE, null);
        return clusterManager.publishControlCommand(command);
    }

}
