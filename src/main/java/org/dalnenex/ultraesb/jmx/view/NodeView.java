package org.dalnenex.ultraesb.jmx.view;

import java.util.List;

/**
 * A node of the cluster, with its current session if it is active
 */
public class NodeView {

    private String nodeName;
    private String domain;
    private boolean active;
    /**
     * The current session may be null when the node is not active. The session list stays null
     * unless the view is detailed.
     */
    private SessionView currentSession;
    private List<SessionView> sessionViews;

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public SessionView getCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(SessionView currentSession) {
        this.currentSession = currentSession;
    }

    /**
     * @return every session of the node, set on detailed views only
     */
    public List<SessionView> getSessionViews() {
        return sessionViews;
    }

    public void setSessionViews(List<SessionView> sessionViews) {
        this.sessionViews = sessionViews;
    }
}
