package org.dalnenex.ultraesb.jmx.view;

import java.util.List;

/**
 * A control command published to the cluster, with the nodes that reported its success or failure
 */
public class CommandView {

    private String commandId;
    private String command;
    private boolean archived;
    private long receivedTime;
    // a failed command may be retried, unless it was already retried successfully
    private boolean retry = true;
    /**
     * Both result lists start null, not empty. Each setter keeps the list it is given rather than
     * a copy, so later changes to that list show here.
     */
    private List<ExecutionResultView> successResultViews;
    private List<ExecutionResultView> failedResultViews;

    public String getCommandId() {
        return commandId;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }

    /**
     * @return the marshaled form of the command
     */
    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    /**
     * @return the time (milliseconds since the epoch) the command was published
     */
    public long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public List<ExecutionResultView> getSuccessResultViews() {
        return successResultViews;
    }

    public void setSuccessResultViews(List<ExecutionResultView> successResultViews) {
        this.successResultViews = successResultViews;
    }

    public List<ExecutionResultView> getFailedResultViews() {
        return failedResultViews;
    }

    public void setFailedResultViews(List<ExecutionResultView> failedResultViews) {
        this.failedResultViews = failedResultViews;
    }
}
