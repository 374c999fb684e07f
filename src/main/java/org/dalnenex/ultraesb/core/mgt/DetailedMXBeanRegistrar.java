/*
 * Mirrors configuration changes into the platform MBean registry by listening for configuration
 * events and calling Util to register or unregister each element. An optional list of element
 * types filters which events are acted on. Both registration and removal derive the same object
 * name from the element type and id, so a later remove or outdate finds the bean that the add
 * created.
 */
package org.dalnenex.ultraesb.core.mgt;

import java.util.List;

import org.dalnenex.ultraesb.Util;
import org.dalnenex.ultraesb.api.ConfigurationElement;
import org.dalnenex.ultraesb.api.ConfigurationEvent;
import org.dalnenex.ultraesb.api.ConfigurationEvent.ElementType;
import org.dalnenex.ultraesb.api.ConfigurationWatcher;
import org.dalnenex.ultraesb.jmx.element.FileCacheMXBean;

/**
 * Provides an optional, detailed MXBean mapping for each element in the bus.
 */
public class DetailedMXBeanRegistrar implements ConfigurationWatcher {

    /**
     * A null list acts on every element type, while an empty list ignores every event because
     * contains never matches.
     */
    private List<ElementType> enabledFor;

    public void process(ConfigurationEvent event) {
        if (enabledFor != null && !enabledFor.contains(event.getElementType())) {
            return;
        }

        // Outdate and remove both unregister the bean; event types without a case here do nothing.
        switch (event.getEventType()) {
            case EVENT_TYPE_ADD:
                Util.registerMBean(event.getElement(), constructObjectName(event.getElementType(),
                                                                           event.getElement()));
                break;
            case EVENT_TYPE_OUTDATE:
            case EVENT_TYPE_REMOVE:
                Util.unregisterMBean(constructObjectName(event.getElementType(), event.getElement()));
                break;
        }
    }

    private String constructObjectName(ElementType elementType, ConfigurationElement element) {
        // Example: an endpoint with id "ep1" yields
        // "org.dalnenex.ultraesb.detail:Type=Endpoints,Name=ep1".
        String objName = "org.dalnenex.ultraesb.detail:Type=";

        switch (elementType) {
            case ELEMENT_TYPE_ENDPOINT:
                objName += "Endpoints";
                break;
            case ELEMENT_TYPE_SEQUENCE:
                objName += "Sequences";
                break;
            case ELEMENT_TYPE_PROXY_SERVICE:
                objName += "ProxyServices";
                break;
            case ELEMENT_TYPE_TRANSPORT_SENDER:
                objName += "TransportSenders";
                break;
            case ELEMENT_TYPE_TRANSPORT_LISTENER:
                objName += "TransportListeners";
                break;
            case ELEMENT_TYPE_WORK_MANAGER:
                objName += "WorkManagers";
                break;
            case ELEMENT_TYPE_FILE_CACHE:
                objName += "FileCaches";
                // This check runs while the name is built, so an add, outdate or remove for such a
                // file cache throws from process instead of reaching Util.
                if (!(element instanceof FileCacheMXBean)) {
                    throw new RuntimeException("The FileCache " + element.getId() + " doesn't implement the " +
                                               "FileCacheMXBean interface and hence the detailed MXBean will not be " +
                                               "registered for that");
                }
                break;
        }

        // A type without a case above leaves the Type key empty, giving a name ending in
        // "Type=,Name=" plus the id.
        objName += ",Name=" + element.getId();

        return objName;

    }

    public List<ElementType> getEnabledFor() {
        return enabledFor;
    }

    public void setEnabledFor(List<ElementType> enabledFor) {
        this.enabledFor = enabledFor;
    }
}
