package org.dalnenex.ultraesb.core.mgt;

import org.dalnenex.ultraesb.api.Configuration;
import org.dalnenex.ultraesb.api.ConfigurationElement;
import org.dalnenex.ultraesb.api.ConfigurationEvent;
import org.dalnenex.ultraesb.api.ConfigurationWatcher;
import org.dalnenex.ultraesb.core.ElementConfigurationEvent;
import org.dalnenex.ultraesb.jmx.core.GenericMXBean;

/**
 * Th abstract base class of all the ConfigurationElementManagements
 */
public abstract class ConfigurationElementManagement implements GenericMXBean {

    /**
     * Set by initialize and cleared by destroy; the notify helpers below dereference it, so they
     * fail with a NullPointerException before initialize or after destroy.
     */
    protected Configuration config;
    private boolean         initialized;

    /**
     * Initialize the ConfigurationElementmanagement with the given Configuration
     * @param config the Configuration to be set
     */
    public void initialize(Configuration config) {
        this.config = config;
        // The flag is only set here, after the config is stored, so assertInitialized passing
        // implies config was assigned.
        this.initialized = true;
    }

    /**
     * Clean up any resources
     */
    public void destroy() {
        this.config = null;
        // Clearing the flag makes every later register, unregister or outdate call throw
        // IllegalStateException until initialize is called again.
        this.initialized = false;
    }

    /**
     * Notified the ConfigurationWatchers of the ElementManagement that an element has been added
     * @param type ConfigurationEvent.ElementType to specify the element's type
     * @param element the element added
     */
    protected final void elementRegistered(ConfigurationEvent.ElementType type,
                                           ConfigurationElement element) {
        // A null watcher collection means nobody listens, so the event is simply dropped instead
        // of failing.
        if (config.getConfigurationWatchers() != null) {
            for (ConfigurationWatcher watcher : config.getConfigurationWatchers()) {
                // Each watcher gets its own event object, and watchers run synchronously in
                // collection order; an exception from one watcher stops the rest from being
                // notified.
                watcher.process(new ElementConfigurationEvent(
                        ConfigurationEvent.EventType.EVENT_TYPE_ADD, type, element));
            }
        }
    }

    /**
     * Notified the ConfigurationWatchers of the ElementManagement that an element has been unregistered
     * @param type ConfigurationEvent.ElementType to specify the element's type
     * @param element the element unregistered
     */
    protected final void elementUnregistered(ConfigurationEvent.ElementType type,
                                             ConfigurationElement element) {
        if (config.getConfigurationWatchers() != null) {
            for (ConfigurationWatcher watcher : config.getConfigurationWatchers()) {
                watcher.process(new ElementConfigurationEvent(
                        ConfigurationEvent.EventType.EVENT_TYPE_REMOVE, type, element));
            }
        }
    }

    /**
     * Notified the ConfigurationWatchers of the ElementManagement that an element has been outdated
     * @param type ConfigurationEvent.ElementType to specify the element's type
     * @param element the element outdated
     */
    protected final void elementOutdated(ConfigurationEvent.ElementType type,
                                         ConfigurationElement element) {
        if (config.getConfigurationWatchers() != null) {
            for (ConfigurationWatcher watcher : config.getConfigurationWatchers()) {
                watcher.process(new ElementConfigurationEvent(
                        ConfigurationEvent.EventType.EVENT_TYPE_OUTDATE, type, element));
            }
        }
    }

    /**
     * Asserts if the Management is intialized
     */
    public void assertInitialized() {
        // Only register, unregister and outdate call this; the query and start/stop methods work
        // on whatever the map holds without checking.
        if (!initialized) {
            throw new IllegalStateException("The ConfigurationElementManagement is not initialized");
        }
    }

    /**
     * Check if this Management is connected to ESB
     * @return true always
     */
    public boolean isConnected() {
        return true;
    }

}
