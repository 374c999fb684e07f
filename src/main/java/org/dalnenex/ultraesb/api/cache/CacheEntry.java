package org.dalnenex.ultraesb.api.cache;

/**
 * A copy of an entry of a cache: its key, its value and its version
 */
public interface CacheEntry {

    /**
     * @return the key of the entry
     */
    Object getKey();

    /**
     * @return the value held for the key
     */
    Object getValue();

    /**
     * @return the version of the entry as the cache provider keeps it
     */
    long getVersion();
}
