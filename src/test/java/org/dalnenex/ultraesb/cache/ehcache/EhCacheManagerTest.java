/*
 * Tests an EhCacheManager started alone from conf/ehcache.xml, with no cluster manager, through
 * the generic Cache API. Local entries are stored, read as CacheEntry objects and deleted;
 * elements written straight into the underlying ehcache read back as absent once expired; and a
 * request for the distributed cache fails. One manager is shared by all tests, started before the
 * first and stopped after the last, so entries one test leaves in the LOCAL cache stay visible to
 * the others.
 */
package org.dalnenex.ultraesb.cache.ehcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import net.sf.ehcache.Element;

import org.dalnenex.ultraesb.ServerManager;
import org.dalnenex.ultraesb.api.cache.Cache;
import org.dalnenex.ultraesb.api.cache.CacheEntry;
import org.dalnenex.ultraesb.api.cache.CacheType;
import org.dalnenex.ultraesb.cache.CachingException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cache manager of a node without clustering, started on conf/ehcache.xml as the node starts it
 */
public class EhCacheManagerTest {

    private static EhCacheManager cacheManager;

    @BeforeClass
    public static void startCacheManager() {
        // Set before the manager is built and cleared only after it stops, so they hold for its
        // whole life and don't leak into later test classes in the same JVM.
        System.setProperty("ultra.cache.rmi.host", "127.0.0.1");
        System.setProperty("ultra.cache.rmi.port", "0");
        cacheManager = new EhCacheManager();
        cacheManager.setEhCacheConfig("conf/ehcache.xml");
        cacheManager.start();
    }

    @AfterClass
    public static void stopCacheManager() {
        cacheManager.stop();
        System.clearProperty("ultra.cache.rmi.host");
        System.clearProperty("ultra.cache.rmi.port");
    }

    @Test
    public void localCacheKeepsAndDeletesEntries() {
        Cache cache = cacheManager.getCache(CacheType.LOCAL);
        assertEquals("LOCAL", cache.getName());
        assertFalse(cache.isDistributed());

        cache.put("order", "42");
        assertEquals("42", cache.get("order"));
        // every request for a type hands out the same underlying cache
        assertEquals("42", cacheManager.getCache(CacheType.LOCAL).get("order"));
        CacheEntry entry = cache.getEntry("order");
        assertEquals("order", entry.getKey());
        assertEquals("42", entry.getValue());

        CacheEntry removed = cache.delete("order");
        assertEquals("order", removed.getKey());
        assertEquals("42", removed.getValue());
        // A single put leaves the entry at version 1, and the entry handed back by delete still
        // carries that version.
        assertEquals(1L, removed.getVersion());
        assertNull(cache.get("order"));
        assertNull(cache.getEntry("order"));
        // Deleting a key that is already gone returns null rather than throwing.
        assertNull(cache.delete("order"));
    }

    @Test
    public void expiredAndUnserializableEntriesAreRead() throws InterruptedException {
        EhCache cache = (EhCache) cacheManager.getCache(CacheType.LOCAL);
        // entries living a second, still held in the store once expired
        cache.ehCache.put(new Element("late", "x", false, 1, 1));
        cache.ehCache.put(new Element("later", "y", false, 1, 1));
        Thread.sleep(1500);
        // Both get and delete treat an expired element as missing.
        assertNull(cache.get("late"));
        assertNull(cache.delete("later"));

        // A plain Object is not Serializable, yet the local cache stores it and hands back the
        // very same instance.
        Object lock = new Object();
        cache.put("lock", lock);
        assertSame(lock, cache.get("lock"));
    }

    @Test
    public void distributedCacheIsRefusedWithoutClustering() {
        // Precondition: the ServerManager singleton has no cluster manager in this JVM.
        assertNull(ServerManager.getInstance().getClusterManager());
        try {
            cacheManager.getCache(CacheType.DISTRIBUTED);
            fail("the distributed cache was handed out without clustering");
        } catch (CachingException expected) {
            // expected
        }
    }
}
