/*
 * Sets, for one log4j logger of this node, whether its events also reach the appenders of its
 * ancestor loggers; the name and flag must be set before execute.
 */
package org.dalnenex.ultraesb.clustering.commands;

import org.dalnenex.ultraesb.clustering.ControlCommand;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets whether a log4j logger of the node also writes to the appenders of its parents
 */
public class LoggerAdditivityChangeCommand implements ControlCommand {

    private static final Logger logger = LoggerFactory.getLogger(LoggerAdditivityChangeCommand.class);

    private String loggerName;
    /**
     * Stays false after the no-argument constructor until setAdditivity is called, so such a
     * command turns additivity off.
     */
    private boolean additivity;

    public LoggerAdditivityChangeCommand() {
    }

    public LoggerAdditivityChangeCommand(String loggerName, boolean additivity) {
        this.loggerName = loggerName;
        this.additivity = additivity;
    }

    public void execute() throws Exception {
        // log4j creates a missing logger on request, so an unknown name gets a new logger with
        // this additivity rather than an error.
        LogManager.getLogger(loggerName).setAdditivity(additivity);
        logger.info("Additivity of the logger {} changed to {}", loggerName, additivity);
    }

    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    public boolean isAdditivity() {
        return additivity;
    }

    public void setAdditivity(boolean additivity) {
        this.additivity = additivity;
    }
}
