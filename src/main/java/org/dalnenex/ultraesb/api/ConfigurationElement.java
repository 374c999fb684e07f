package org.dalnenex.ultraesb.api;

/**
 * An element of the bus configuration, identified by its id
 */
public interface ConfigurationElement {

    /**
     * The life cycle states of an element
     */
    enum State {
        /**
         * STARTING and STOPPING are transient states between STARTED and STOPPED.
         */
        STARTED, STARTING, STOPPING, STOPPED
    }

    /**
     * @return the id of the element
     */
    String getId();
}
