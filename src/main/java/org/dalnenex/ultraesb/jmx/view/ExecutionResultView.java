package org.dalnenex.ultraesb.jmx.view;

/**
 * The result of a control command executed on one node of the cluster
 */
public class ExecutionResultView {

    private String commandId;
    private String nodeName;
    /**
     * Success defaults to false, so a result that is never marked reads as a failure.
     */
    private boolean success;
    private String sessionId;
    /**
     * The reported time stays 0 on views where it is not set.
     */
    private long reportedTime;

    public String getCommandId() {
        return commandId;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * @return the session of the node in which the result was reported, set on detailed views only
     */
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * @return the time (milliseconds since the epoch) the result was reported, set on detailed views only
     */
    public long getReportedTime() {
        return reportedTime;
    }

    public void setReportedTime(long reportedTime) {
        this.reportedTime = reportedTime;
    }
}
