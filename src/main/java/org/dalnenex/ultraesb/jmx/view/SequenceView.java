/*
 * Carries a sequence's id, state, debug flag, mediation class name and executed and failed message
 * counts as bean properties for JMX. Each getter returns what its setter stored; nothing is
 * computed or checked here.
 */
package org.dalnenex.ultraesb.jmx.view;

/**
 * The view of a Sequence, for JMX
 */
public class SequenceView {

    private String id;
    private String state;
    private boolean debugOn;
    /**
     * The mediation class is held as a string, not a Class object.
     */
    private String mediationClass;
    private long executedMessageCount;
    /**
     * The failed count is kept apart from the executed count; this class does not relate the two.
     */
    private long failedMessageCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isDebugOn() {
        return debugOn;
    }

    public void setDebugOn(boolean debugOn) {
        this.debugOn = debugOn;
    }

    public String getMediationClass() {
        return mediationClass;
    }

    public void setMediationClass(String mediationClass) {
        this.mediationClass = mediationClass;
    }

    public long getExecutedMessageCount() {
        return executedMessageCount;
    }

    public void setExecutedMessageCount(long executedMessageCount) {
        this.executedMessageCount = executedMessageCount;
    }

    public long getFailedMessageCount() {
        return failedMessageCount;
    }

    public void setFailedMessageCount(long failedMessageCount) {
        this.failedMessageCount = failedMessageCount;
    }
}
