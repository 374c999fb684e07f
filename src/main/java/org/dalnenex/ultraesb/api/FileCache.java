package org.dalnenex.ultraesb.api;

/**
 * Hands out files to hold message content
 */
public interface FileCache extends ConfigurationElement {

    /**
     * @return a new, empty MessageFile of this cache
     */
    MessageFile getFile();
}
