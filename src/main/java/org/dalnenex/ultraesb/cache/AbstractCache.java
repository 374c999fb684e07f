/*
 * Holds the cache type fixed by a concrete cache, and answers the distributed, permanent and
 * persistent questions by asking that type.
 */
package org.dalnenex.ultraesb.cache;

import org.dalnenex.ultraesb.api.cache.Cache;
import org.dalnenex.ultraesb.api.cache.CacheType;

public abstract class AbstractCache implements Cache {

    /**
     * Subclasses must set this; the three flag methods dereference it and throw
     * NullPointerException while it is unset.
     */
    protected CacheType type;
    
    /**
     *{@inheritDoc}
     **/
    public CacheType getType() {
        return type;
    }

    /**
     *{@inheritDoc}
     **/
    public boolean isDistributed() {
        return type.isDistributed();
    }

    /**
     *{@inheritDoc}
     **/
    public boolean isPermanent() {
        return type.isPermanent();
    }

    /**
     *{@inheritDoc}
     **/
    public boolean isPersistent() {
        return type.isPersistent();
    }
}
