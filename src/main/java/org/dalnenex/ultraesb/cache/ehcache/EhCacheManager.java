/*
 * Runs an Ehcache manager as the cache backend. start builds it from the configured file, or from
 * the default configuration, and on a clustered server with manual RMI replication hands peer
 * discovery to a ZooKeeper-based provider. start must run before getCacheOfType, which reads the
 * manager it creates.
 */
package org.dalnenex.ultraesb.cache.ehcache;

import java.io.File;

import net.sf.ehcache.distribution.ManualRMICacheManagerPeerProvider;
import net.sf.ehcache.distribution.RMICacheManagerPeerProvider;

import org.dalnenex.ultraesb.ServerManager;
import org.dalnenex.ultraesb.api.cache.CacheType;
import org.dalnenex.ultraesb.cache.AbstractCache;
import org.dalnenex.ultraesb.cache.CacheManager;
import org.dalnenex.ultraesb.clustering.ClusterManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EhCacheManager extends CacheManager {

    private static final Logger logger = LoggerFactory.getLogger(EhCacheManager.class);
    private String ehCacheConfig;
    private net.sf.ehcache.CacheManager ehCacheManager;
    private ZKCacheManagerPeerProvider peerProvider;

    @Override
    public void start() {

        logger.debug("Starting the cache manager ...");
        logger.debug("Starting the EHCache from the cache configuration in {}", ehCacheConfig != null ? ehCacheConfig : "classpath");

        // A configured path that does not exist falls back to the no-argument constructor, which
        // loads Ehcache's default configuration instead of failing.
        ehCacheManager = ehCacheConfig != null && new File(ehCacheConfig).exists() ?
               new net.sf.ehcache.CacheManager(ehCacheConfig) : new net.sf.ehcache.CacheManager();

        logger.debug("Using {} as the data store", ehCacheManager.getDiskStorePath());

        //Here, we need to specific the cache peer provider as the ManualRMI so that we can control it
        RMICacheManagerPeerProvider provider = (RMICacheManagerPeerProvider) ehCacheManager.getCacheManagerPeerProvider("RMI");
        // Only the manual RMI provider gets ZooKeeper discovery; with no RMI provider, replication
        // stays as configured.
        if (provider != null && provider instanceof ManualRMICacheManagerPeerProvider) {
            ClusterManager clusterManager = ServerManager.getInstance().getClusterManager();
            if (clusterManager != null && clusterManager.isClusteringEnabled()) {
                logger.info("Using RMI replication with clustering (zookeeper) based cache replica detection");
                peerProvider = new ZKCacheManagerPeerProvider(clusterManager, ehCacheManager);
                peerProvider.start();

                //Bootstraping the existing caches
                for (CacheType t : CacheType.values()) {
                    // Every CacheType constant needs a cache of that name in the configuration,
                    // because getCache returns null for an unknown name.
                    ehCacheManager.getCache(t.toString()).bootstrap();
                }
            } else {
                logger.debug("Manual RMI replication used with clustering disabled. Cache replicas will be static");
            }
        }
    }

    @Override
    public void stop() {
        logger.debug("Stopping the cache manager ...");
        // Null when replication is static or clustering is off, so the ZooKeeper registration is
        // removed only when start made it.
        if (peerProvider != null) {
            peerProvider.stop();
        }
        ehCacheManager.shutdown();
    }

    @Override
    protected AbstractCache getCacheOfType(CacheType type) {
        // Each call builds a new wrapper, giving callers distinct EhCache objects over the same
        // named cache.
        return new EhCache(ehCacheManager.getCache(type.toString()), type);
    }

    public String getEhCacheConfig() {
        return ehCacheConfig;
    }

    public void setEhCacheConfig(String ehCacheConfig) {
        this.ehCacheConfig = ehCacheConfig;
    }
}
