/*
 * Changes which child configurations this node has loaded, on behalf of the cluster. execute takes
 * the live configuration from the ServerManager singleton and maps the action to one
 * ConfigurationImpl call, passing the path where the action uses one. The action and path come
 * from the full constructor or the setters and must be set before execute.
 */
package org.dalnenex.ultraesb.clustering.commands;

import org.dalnenex.ultraesb.ServerManager;
import org.dalnenex.ultraesb.clustering.ControlCommand;
import org.dalnenex.ultraesb.core.ConfigurationImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds, updates or unloads a child configuration file of the node, or purges its outdated
 * configurations. An UNLOAD without a path unloads every child configuration.
 */
public class ConfigManagementCommand implements ControlCommand {

    private static final Logger logger = LoggerFactory.getLogger(ConfigManagementCommand.class);

    public enum Action {
        ADD_OR_UPDATE,
        UNLOAD,
        PURGE
    }

    private Action action;
    private String path;

    public ConfigManagementCommand() {
    }

    public ConfigManagementCommand(Action action, String path) {
        this.action = action;
        this.path = path;
    }

    public void execute() throws Exception {
        // The configuration is looked up when execute runs, so the command acts on whatever
        // configuration the server holds at that moment.
        ConfigurationImpl config = ServerManager.getInstance().getConfiguration();
        switch (action) {
            case ADD_OR_UPDATE:
                logger.info("Adding or updating the configuration {}", path);
                config.addOrUpdateConfiguration(path);
                break;
            case UNLOAD:
                // A null path widens UNLOAD to every child configuration: UNLOAD with path null
                // calls unloadAllConfigurations, while PURGE ignores the path altogether.
                if (path != null) {
                    logger.info("Unloading the configuration {}", path);
                    config.unloadConfiguration(path);
                } else {
                    logger.info("Unloading all the child configurations");
                    config.unloadAllConfigurations();
                }
                break;
            case PURGE:
                logger.info("Purging the outdated configurations");
                config.purgeOutdatedConfigurations();
                break;
        }
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
