package org.dalnenex.ultraesb.api.cache;

/**
 * A cache of key and value pairs, as handed out by the CacheManager for a CacheType
 */
public interface Cache {

    /**
     * @param key the key to look up
     * @return the value held for the key, or null if there is none
     */
    Object get(Object key);

    /**
     * Puts the value for the key, replacing any value held for it
     * @param key the key of the entry
     * @param value the value to be held
     */
    void put(Object key, Object value);

    /**
     * Removes the entry of the key
     * @param key the key of the entry to be removed
     * @return the removed entry, or null if there was none
     */
    CacheEntry delete(Object key);

    /**
     * @param key the key to look up
     * @return the entry of the key with its value and version, or null if there is none
     */
    CacheEntry getEntry(Object key);

    /**
     * @return the name of the cache
     */
    String getName();

    /**
     * @return the type of the cache
     */
    CacheType getType();

    /**
     * @return true if the entries are replicated to the other nodes of the cluster
     */
    boolean isDistributed();

    /**
     * @return true if the entries never expire
     */
    boolean isPermanent();

    /**
     * @return true if the entries outlive a restart of the node
     */
    boolean isPersistent();
}
