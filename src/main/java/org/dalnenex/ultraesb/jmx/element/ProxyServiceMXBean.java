package org.dalnenex.ultraesb.jmx.element;

import org.dalnenex.ultraesb.jmx.view.ProxyServiceView;

/**
 * The detailed MXBean of a ProxyService
 */
public interface ProxyServiceMXBean {

    /**
     * ProxyServiceView has to keep its getters, setters and no-argument constructor for MXBean
     * mapping.
     */
    ProxyServiceView toDetailedView();
}
