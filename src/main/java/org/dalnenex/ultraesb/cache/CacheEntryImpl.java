package org.dalnenex.ultraesb.cache;

import org.dalnenex.ultraesb.api.cache.CacheEntry;

/**
 * A detached copy of a cache entry, filled by the cache implementation
 */
public class CacheEntryImpl implements CacheEntry {

    /**
     * Fixed at construction; only value and version are set afterwards.
     */
    private final Object key;
    private Object value;
    /**
     * Stays zero, and value stays null, until the cache implementation sets them.
     */
    private long version;

    public CacheEntryImpl(Object key) {
        this.key = key;
    }

    /**
     *{@inheritDoc}
     **/
    public Object getKey() {
        return key;
    }

    /**
     *{@inheritDoc}
     **/
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     *{@inheritDoc}
     **/
    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
