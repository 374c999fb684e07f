package org.dalnenex.ultraesb.core.mgt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dalnenex.ultraesb.api.ConfigurationEvent.ElementType;
import org.dalnenex.ultraesb.api.FileCache;
import org.dalnenex.ultraesb.core.AbstractFileCache;
import org.dalnenex.ultraesb.jmx.core.FileCacheManagementMXBean;
import org.dalnenex.ultraesb.jmx.view.FileCacheView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ConfigurationElementManagement for the FileCaches
 */
public class FileCacheManagement extends ConfigurationElementManagement implements
                                                                       FileCacheManagementMXBean {
    private final Map<String, FileCache> fileCacheMap = new HashMap<String, FileCache>();
    public static final Logger logger = LoggerFactory.getLogger(FileCacheManagement.class);

    /**
     * Shutdown the FileCacheManagement
     */
    public void shutdown() {
        // Walks a copy because unregisterFileCache removes from the map during the loop.
        for (FileCache fc : new ArrayList<FileCache>(fileCacheMap.values())) {
            unregisterFileCache(fc);
        }
    }

    /**
     * Registers a FileCache with the FileCacheManagement
     *
     * @param fc the FileCache to be registered
     */
    public void registerFileCache(FileCache fc) {
        assertInitialized();
        // A second file cache with the same id replaces the first in the map.
        fileCacheMap.put(fc.getId(), fc);
        elementRegistered(ElementType.ELEMENT_TYPE_FILE_CACHE, fc);
    }

    /**
     * Unregisters a FileCache with the FileCacheManagement
     *
     * @param fc the FileCache to be unregistered
     */
    public void unregisterFileCache(FileCache fc) {
        assertInitialized();
        fileCacheMap.remove(fc.getId());
        elementUnregistered(ElementType.ELEMENT_TYPE_FILE_CACHE, fc);
    }

    /**
     * Retrieve a List of the detailed views of all the FileCaches managed by the FileCacheManagement
     *
     * @return a detailed views of all the FileCaches managed by the FileCacheManagement
     */
    public List<FileCacheView> getFileCaches() {
        List<FileCacheView> views = new ArrayList<FileCacheView>(fileCacheMap.size());
        for (FileCache filecache : fileCacheMap.values()) {
            // Caches that are not AbstractFileCache cannot produce a view and are left out, so the
            // list may be shorter than the map.
            if (filecache instanceof AbstractFileCache) {
                views.add(((AbstractFileCache) filecache).toDetailedView());
            }
        }
        return views;
    }

    /**
     * Retrieve the detailed view of a FileCache identified by the given id
     *
     * @param id the id of the FileCache
     * @return the detailed view of the FileCache identified by the id
     */
    public FileCacheView getFileCache(String id) {
        FileCache filecache = fileCacheMap.get(id);

        if (filecache != null) {
            // Unlike the list method, this casts without checking, so a registered cache that is
            // not an AbstractFileCache throws ClassCastException.
            return ((AbstractFileCache) filecache).toDetailedView();
        }
        else {
            throw new IllegalArgumentException("Invalid file cache : " + id);
        }
    }

}
