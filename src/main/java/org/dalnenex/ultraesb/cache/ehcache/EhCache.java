package org.dalnenex.ultraesb.cache.ehcache;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.dalnenex.ultraesb.api.cache.CacheEntry;
import org.dalnenex.ultraesb.api.cache.CacheType;
import org.dalnenex.ultraesb.cache.AbstractCache;
import org.dalnenex.ultraesb.cache.CacheEntryImpl;

public class EhCache extends AbstractCache {

    /**
     * The underlying Ehcache instance; every operation here delegates to it.
     */
    Cache ehCache;

    public EhCache(Cache ehCache, CacheType type) {
        this.ehCache = ehCache;
        this.type = type;
    }

    /**
     * {@inheritDoc}
     */
    public Object get(Object key) {
        // Returns null for absent or expired keys; Ehcache returns null for both.
        Element elem = ehCache.get(key);
        return elem != null ? elem.getObjectValue() : null;
    }

    /**
     * {@inheritDoc}
     */
    public void put(Object key, Object value) {
        ehCache.put(new Element(key, value));
    }

    /**
     * {@inheritDoc}
     */
    public CacheEntry delete(Object key) {
        // Reads the entry before removing it so the removed value and version can be returned;
        // null when the key is absent or expired.
        Element elem = ehCache.get(key);
        if (elem != null) {
            CacheEntry entry = CacheEntryFactory.createEntry(elem);
            ehCache.remove(key);
            return entry;
        } else
            return null;
    }

    /**
     * {@inheritDoc}
     */
    public CacheEntryImpl getEntry(Object key) {
        // Ehcache returns null for a missing element, which maps to a null entry here.
        Element elem = ehCache.get(key);
        return elem != null ? CacheEntryFactory.createEntry(elem) : null;
    }


    /**
     * {@inheritDoc}
     */
    public String getName() {
        return ehCache.getName();
    }
}
