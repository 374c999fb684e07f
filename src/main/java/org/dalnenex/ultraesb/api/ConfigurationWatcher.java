package org.dalnenex.ultraesb.api;

/**
 * Watches the elements that are added to, removed from or outdated in the configuration
 */
public interface ConfigurationWatcher {

    /**
     * @param event the event to process
     */
    void process(ConfigurationEvent event);
}
