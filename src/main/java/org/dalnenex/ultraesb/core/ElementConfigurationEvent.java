/*
 * Immutable record of one configuration event: the kind of event, the type of element involved and
 * the element itself, all fixed by the constructor and only read back through getters.
 */
package org.dalnenex.ultraesb.core;

import org.dalnenex.ultraesb.api.ConfigurationElement;
import org.dalnenex.ultraesb.api.ConfigurationEvent;

/**
 * A ConfigurationEvent about one element
 */
public class ElementConfigurationEvent implements ConfigurationEvent {

    private final EventType eventType;
    private final ElementType elementType;
    private final ConfigurationElement element;

    /**
     * No argument is checked, so null values are stored as given.
     */
    public ElementConfigurationEvent(EventType eventType, ElementType elementType, ConfigurationElement element) {
        this.eventType = eventType;
        this.elementType = elementType;
        this.element = element;
    }

    public EventType getEventType() {
        return eventType;
    }

    public ElementType getElementType() {
        return elementType;
    }

    public ConfigurationElement getElement() {
        return element;
    }
}
