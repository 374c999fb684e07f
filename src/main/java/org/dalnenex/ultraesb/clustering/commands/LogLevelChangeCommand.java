/*
 * Sets the level of one log4j logger on this node as a cluster control command; the level name is
 * parsed first and applied only if log4j recognises it.
 */
package org.dalnenex.ultraesb.clustering.commands;

import org.dalnenex.ultraesb.clustering.ControlCommand;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the level of a log4j logger of the node
 */
public class LogLevelChangeCommand implements ControlCommand {

    private static final Logger logger = LoggerFactory.getLogger(LogLevelChangeCommand.class);

    private String loggerName;
    private String level;

    public LogLevelChangeCommand() {
    }

    public LogLevelChangeCommand(String loggerName, String level) {
        this.loggerName = loggerName;
        this.level = level;
    }

    public void execute() throws Exception {
        // With null as the default, toLevel returns null for a null or unknown name such as
        // "verbose", so the check below rejects it; "warn" parses to WARN.
        Level newLevel = Level.toLevel(level, null);
        if (newLevel == null) {
            throw new IllegalArgumentException("Invalid log level : " + level);
        }
        // LogManager.getLogger creates a logger that does not yet exist, so a mistyped name
        // changes a new logger instead of failing.
        LogManager.getLogger(loggerName).setLevel(newLevel);
        logger.info("Log level of the logger {} changed to {}", loggerName, newLevel);
    }

    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
