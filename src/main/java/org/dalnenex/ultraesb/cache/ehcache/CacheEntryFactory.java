/*
 * Copies an Ehcache element's key, object value and version into a new CacheEntryImpl for callers
 * of the cache API.
 */
package org.dalnenex.ultraesb.cache.ehcache;

import net.sf.ehcache.Element;

import org.dalnenex.ultraesb.cache.CacheEntryImpl;

public class CacheEntryFactory {

    public static CacheEntryImpl createEntry(Element elem) {
        CacheEntryImpl entryImpl = new CacheEntryImpl(elem.getKey());
        entryImpl.setValue(elem.getObjectValue());
        entryImpl.setVersion(elem.getVersion());
        return entryImpl;

    }
}
