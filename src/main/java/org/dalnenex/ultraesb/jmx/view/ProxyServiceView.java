/*
 * Carries a proxy service's id, state, debug flag, destination, linked ids and message counts as
 * bean properties for JMX. The in sequence, fault sequence and endpoint are held by id string
 * only, so this view embeds no SequenceView or EndpointView and stays flat. Every member just
 * stores or returns its field, with no checks.
 */
package org.dalnenex.ultraesb.jmx.view;

/**
 * The view of a ProxyService, for JMX
 */
public class ProxyServiceView {

    private String id;
    private String state;
    private boolean debugOn;
    private String destination;
    /**
     * These ids are stored as given and stay null when unset; nothing here checks that they name
     * an existing element.
     */
    private String inSequenceId;
    private String faultSequenceId;
    private String endpointId;
    /**
     * Both counts are longs, read back exactly as last set.
     */
    private long receivedMessageCount;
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

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getInSequenceId() {
        return inSequenceId;
    }

    public void setInSequenceId(String inSequenceId) {
        this.inSequenceId = inSequenceId;
    }

    public String getFaultSequenceId() {
        return faultSequenceId;
    }

    public void setFaultSequenceId(String faultSequenceId) {
        this.faultSequenceId = faultSequenceId;
    }

    public String getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public long getReceivedMessageCount() {
        return receivedMessageCount;
    }

    public void setReceivedMessageCount(long receivedMessageCount) {
        this.receivedMessageCount = receivedMessageCount;
    }

    public long getFailedMessageCount() {
        return failedMessageCount;
    }

    public void setFailedMessageCount(long failedMessageCount) {
        this.failedMessageCount = failedMessageCount;
    }
}
