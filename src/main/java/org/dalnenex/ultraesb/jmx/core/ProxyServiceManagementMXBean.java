package org.dalnenex.ultraesb.jmx.core;

import java.util.List;

import org.dalnenex.ultraesb.jmx.view.ProxyServiceView;

/**
 * The MXBean interface of the ProxyServiceManagement
 */
public interface ProxyServiceManagementMXBean extends ArtifactManagementMXBean {

    /**
     * Retrieve a detailed views of all the ProxyServices managed by the ProxyServiceManagement
     * @return the detailed views of all the ProxyServices managed by the ProxyServiceManagement
     */
    List<ProxyServiceView> getProxyServices();

    /**
     * Retrieve the detailed view of a ProxyService identified by the given id
     * @param id the id of the ProxyService
     * @return the detailed view of the ProxyService identified by the id
     */
    ProxyServiceView getProxyService(String id);

    /**
     * Find and return the number of ProxyServices managed by the ProxyServiceManagement
     * @return the number of ProxyServices managed by the ProxyServiceManagement
     */
    int getProxyServiceCount();
}
