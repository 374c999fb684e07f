package org.dalnenex.ultraesb.api.cache;

/**
 * The kinds of cache that a CacheManager hands out. The cache provider's configuration holds one
 * cache for each type, named by its toString(), and set up as the flags of the type say.
 */
public enum CacheType {

    /**
     * A cache of this node only, whose entries expire and are kept in memory
     */
    LOCAL(false, false, false),

    /**
     * A cache replicated among the nodes of the cluster, which needs clustering to be enabled;
     * its entries expire and are kept in memory
     */
    DISTRIBUTED(true, false, false);

    /**
     * Fixed per constant. The provider's cache named by toString() must be set up to match these
     * flags.
     */
    private final boolean distributed;
    private final boolean permanent;
    private final boolean persistent;

    /**
     * Arguments are in the order distributed, permanent, persistent; no constant yet sets the last
     * two.
     */
    CacheType(boolean distributed, boolean permanent, boolean persistent) {
        this.distributed = distributed;
        this.permanent = permanent;
        this.persistent = persistent;
    }

    /**
     * @return true if the entries are replicated to the other nodes of the cluster
     */
    public boolean isDistributed() {
        return distributed;
    }

    /**
     * @return true if the entries never expire
     */
    public boolean isPermanent() {
        return permanent;
    }

    /**
     * @return true if the entries outlive a restart of the node
     */
    public boolean isPersistent() {
        return persistent;
    }
}
