package org.dalnenex.ultraesb.cache;

import org.dalnenex.ultraesb.ServerManager;
import org.dalnenex.ultraesb.api.cache.CacheType;
import org.dalnenex.ultraesb.clustering.ClusterManager;
import org.dalnenex.ultraesb.core.config.AbstractConfigurationElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CacheManager has to be started so that the caches can be
 * requested and retrieved for use.
 *
 */
public abstract class CacheManager extends AbstractConfigurationElement {

    private static final Logger logger = LoggerFactory.getLogger(CacheManager.class);

    /**
     * Returns the cache of the specified type. In the case of the distributed
     * cache (i.e. CacheType#DISTRIBUTED), it is ensured that the clustering is
     * actually enabled.
     * @param type the cache type to be returned
     * @return the cache instance
     * @throws CachingException if trying to obtain a distributed cache with
     * clustering disabled
     */
    public final AbstractCache getCache(CacheType type) {
        // Only distributed types need clustering; local types go straight to the subclass without
        // consulting the cluster manager.
        if (type.isDistributed()) {
            ClusterManager clusterManager = ServerManager.getInstance().getClusterManager();
            // A missing cluster manager is treated the same as clustering being switched off.
            if (clusterManager == null || !clusterManager.isClusteringEnabled()) {
                String message = "Clustering is disabled and hence the distributed cache cannot be obtained";
                logger.error(message);
                throw new CachingException(message);
            }
        }
        // Subclasses only implement the lookup; the clustering check here cannot be skipped
        // because getCache is final.
        return getCacheOfType(type);
    }

    /**
     * Returns an instance of the cache by the given type
     * @param type the type of the cache to be requested
     * @return the cache instance
     */
    protected abstract AbstractCache getCacheOfType(CacheType type);
}
