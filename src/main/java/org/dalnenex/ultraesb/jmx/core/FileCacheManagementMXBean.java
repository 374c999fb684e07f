package org.dalnenex.ultraesb.jmx.core;

import java.util.List;

import org.dalnenex.ultraesb.jmx.view.FileCacheView;

/**
 * The MXBean interface of the FileCacheManagement
 */
public interface FileCacheManagementMXBean extends GenericMXBean {

    /**
     * Retrieve a List of the detailed views of all the FileCaches managed by the FileCacheManagement
     * @return a detailed views of all the FileCaches managed by the FileCacheManagement
     */
    List<FileCacheView> getFileCaches();

    /**
     * Retrieve the detailed view of a FileCache identified by the given id
     * @param id the id of the FileCache
     * @return the detailed view of the FileCache identified by the id
     */
    FileCacheView getFileCache(String id);
}
