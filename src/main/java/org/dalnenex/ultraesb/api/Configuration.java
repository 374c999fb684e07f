package org.dalnenex.ultraesb.api;

import java.util.Collection;

/**
 * The configuration of the bus, as seen by the management of its elements
 */
public interface Configuration {

    /**
     * @param id the id of the bean
     * @return the bean of that id in the configuration
     */
    Object getBean(String id);

    /**
     * @return the ConfigurationWatchers defined in the configuration
     */
    Collection<ConfigurationWatcher> getConfigurationWatchers();
}
