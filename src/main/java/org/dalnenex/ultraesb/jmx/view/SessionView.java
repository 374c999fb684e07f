package org.dalnenex.ultraesb.jmx.view;

import java.util.Date;
import java.util.List;

/**
 * One ZooKeeper session of a node, from its start to its last reported up time, with the range of
 * commands it processed
 */
public class SessionView {

    private String sessionId;
    private String nodeName;
    /**
     * The Date setters keep the object they are given rather than a copy, so later changes to it
     * show in the view.
     */
    private Date startTime;
    /**
     * The end time is the last reported up time, so for a session that is still alive it may lag
     * behind the present.
     */
    private Date endTime;
    /**
     * The two command states bound the commands the session processed. Both are 0 until set.
     */
    private int beginCommandState;
    private int finalCommandState;
    private boolean alive;
    /**
     * Both command lists stay null until set. Callers must check for null before iterating.
     */
    private List<CommandView> failedCommands;
    private List<CommandView> successCommands;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * @return the last reported up time of the session
     */
    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * @return the command version at the start of the session
     */
    public int getBeginCommandState() {
        return beginCommandState;
    }

    public void setBeginCommandState(int beginCommandState) {
        this.beginCommandState = beginCommandState;
    }

    /**
     * @return the command version processed last in the session
     */
    public int getFinalCommandState() {
        return finalCommandState;
    }

    public void setFinalCommandState(int finalCommandState) {
        this.finalCommandState = finalCommandState;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public List<CommandView> getFailedCommands() {
        return failedCommands;
    }

    public void setFailedCommands(List<CommandView> failedCommands) {
        this.failedCommands = failedCommands;
    }

    /**
     * @return the commands that succeeded in the session, set on detailed views only
     */
    public List<CommandView> getSuccessCommands() {
        return successCommands;
    }

    public void setSuccessCommands(List<CommandView> successCommands) {
        this.successCommands = successCommands;
    }
}
