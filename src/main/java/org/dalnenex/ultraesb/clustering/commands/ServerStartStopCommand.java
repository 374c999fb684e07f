package org.dalnenex.ultraesb.clustering.commands;

import org.dalnenex.ultraesb.ServerManager;
import org.dalnenex.ultraesb.clustering.ControlCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts or stops the bus elements of the node; JMX and the cluster manager keep running, so that a
 * later start command still reaches the node. A graceful stop first waits up to the grace period
 * (milliseconds) for the messages in flight.
 */
public class ServerStartStopCommand implements ControlCommand {

    private static final Logger logger = LoggerFactory.getLogger(ServerStartStopCommand.class);

    private boolean start;
    private boolean graceful;
    private long gracePeriod;

    /**
     * With this constructor the fields stay false and 0, so executing the command stops the
     * elements, not gracefully, with a grace period of 0.
     */
    public ServerStartStopCommand() {
    }

    /**
     * A stop built with this constructor is not graceful and has a grace period of 0.
     */
    public ServerStartStopCommand(boolean start) {
        this.start = start;
    }

    public ServerStartStopCommand(boolean start, boolean graceful, long gracePeriod) {
        this.start = start;
        this.graceful = graceful;
        this.gracePeriod = gracePeriod;
    }

    public void execute() throws Exception {
        if (start) {
            logger.info("Starting the server on the cluster command");
            ServerManager.getInstance().startElements();
        } else {
            logger.info("Stopping the server{} on the cluster command", graceful ? " gracefully" : "");
            ServerManager.getInstance().stopElements(graceful, gracePeriod);
        }
    }

    public boolean isStart() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public boolean isGraceful() {
        return graceful;
    }

    public void setGraceful(boolean graceful) {
        this.graceful = graceful;
    }

    public long getGracePeriod() {
        return gracePeriod;
    }

    public void setGracePeriod(long gracePeriod) {
        this.gracePeriod = gracePeriod;
    }
}
