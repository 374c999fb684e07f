package org.dalnenex.ultraesb.api;

/**
 * An event about an element of the configuration, given to the ConfigurationWatchers
 */
public interface ConfigurationEvent {

    enum EventType {
        EVENT_TYPE_ADD, EVENT_TYPE_REMOVE, EVENT_TYPE_OUTDATE
    }

    /**
     * Tells the watcher what kind of element getElement() returns, which it only types as
     * ConfigurationElement.
     */
    enum ElementType {
        ELEMENT_TYPE_ENDPOINT, ELEMENT_TYPE_SEQUENCE, ELEMENT_TYPE_PROXY_SERVICE, ELEMENT_TYPE_TRANSPORT_SENDER,
        ELEMENT_TYPE_TRANSPORT_LISTENER, ELEMENT_TYPE_WORK_MANAGER, ELEMENT_TYPE_FILE_CACHE
    }

    EventType getEventType();

    ElementType getElementType();

    ConfigurationElement getElement();
}
