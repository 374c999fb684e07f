package org.dalnenex.ultraesb.jmx.element;

import org.dalnenex.ultraesb.jmx.view.FileCacheView;

/**
 * The detailed MXBean of a FileCache
 */
public interface FileCacheMXBean {

    /**
     * FileCacheView has to keep its getters, setters and no-argument constructor for MXBean
     * mapping.
     */
    FileCacheView toDetailedView();
}
