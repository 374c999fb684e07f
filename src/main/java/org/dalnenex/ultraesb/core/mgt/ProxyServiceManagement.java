package org.dalnenex.ultraesb.core.mgt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dalnenex.ultraesb.api.ConfigurationEvent.ElementType;
import org.dalnenex.ultraesb.core.ProxyService;
import org.dalnenex.ultraesb.jmx.core.ProxyServiceManagementMXBean;
import org.dalnenex.ultraesb.jmx.view.ProxyServiceView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ConfigurationElementManagement for ProxyServices
 */
public class ProxyServiceManagement extends ConfigurationElementManagement implements ProxyServiceManagementMXBean {
    private static final Logger logger = LoggerFactory.getLogger(ProxyServiceManagement.class);

    private final Map<String, ProxyService> proxyServices = new HashMap<String, ProxyService>();

    /**
     * Shuts down the ProxyServiceManagement
     */
    public void shutdown() {
        // Walks a copy because unregisterProxyService removes from the map during the loop, which
        // would otherwise throw ConcurrentModificationException.
        for (ProxyService ps : new ArrayList<ProxyService>(proxyServices.values())) {
            unregisterProxyService(ps);
        }
    }

    /**
     * Registers a ProxyService with the ProxyServiceManagement
     * @param ps the ProxyService to be registered
     */
    public void registerProxyService(ProxyService ps) {
        assertInitialized();
        // Keyed by id; a duplicate id replaces the earlier proxy service in the map while watchers
        // see another ADD.
        proxyServices.put(ps.getId(), ps);
        elementRegistered(ElementType.ELEMENT_TYPE_PROXY_SERVICE, ps);
    }

    /**
     * Unregisters a ProxyService with the ProxyServiceManagement
     * @param ps the ProxyService to be unregistered
     */
    public void unregisterProxyService(ProxyService ps) {
        assertInitialized();
        // Removal is by id, so the entry removed is whichever service currently holds that id.
        proxyServices.remove(ps.getId());
        elementUnregistered(ElementType.ELEMENT_TYPE_PROXY_SERVICE, ps);
    }

    /**
     * Marks a ProxyService as OUTDATE 
     * @param ps the ProxyService to be marked as OUTDATE
     */
    public void outdateProxyService(ProxyService ps) {
        assertInitialized();
        // Same map removal as unregistering; watchers get an OUTDATE instead of a REMOVE event,
        // which the MXBean registrar treats alike.
        proxyServices.remove(ps.getId());
        elementOutdated(ElementType.ELEMENT_TYPE_PROXY_SERVICE, ps);
    }

    /**
     * Retrieve a detailed views of all the ProxyServices managed by the ProxyServiceManagement
     * @return the detailed views of all the ProxyServices managed by the ProxyServiceManagement
     */
    public List<ProxyServiceView> getProxyServices() {
        // Views come from the live map, so their order follows HashMap iteration.
        List<ProxyServiceView> views = new ArrayList<ProxyServiceView>(proxyServices.size());
        for (ProxyService proxy : proxyServices.values()) {
            views.add(proxy.toDetailedView());
        }
        return views;
    }

    /**
     * Retrieve the detailed view of a ProxyService identified by the given id
     * @param id the id of the ProxyService
     * @return the detailed view of the ProxyService identified by the id
     */
    public ProxyServiceView getProxyService(String id) {
        ProxyService proxyService = proxyServices.get(id);
        if (proxyService != null) {
            return proxyService.toDetailedView();
        } else {
            throw new IllegalArgumentException("Invalid proxy service : " + id);
        }
    }

    /**
     * Find and return the number of ProxyServices managed by the ProxyServiceManagement
     * @return the number of ProxyServices managed by the ProxyServiceManagement
     */
    public int getProxyServiceCount() {
        return proxyServices.size();
    }

    /**
     * Starts the ProxyService identified by the given id
     * @param id the id of the ProxyService
     */
    public void start(String id) {
        logger.info(
                "Starting the proxy service with id : {}, of the running configuration", id);
        ProxyService proxyService = proxyServices.get(id);
        // Unknown ids throw IllegalArgumentException, which a management client sees as the failed
        // operation.
        if (proxyService != null) {
            proxyService.start();
        } else {
            throw new IllegalArgumentException("Invalid proxy service : " + id);
        }
    }

    /**
     * Stops the ProxyService identified by the given id
     * @param id the id of the ProxyService
     */
    public void stop(String id) {
        logger.info(
                "Stopping the proxy service with id : {}, of the running configuration", id);
        ProxyService proxyService = proxyServices.get(id);
        if (proxyService != null) {
            proxyService.stop();
        } else {
            throw new IllegalArgumentException("Invalid proxy service : " + id);
        }
    }

    /**
     * Enables debug for the ProxyService identified by the given id
     * @param id the id of the ProxyService
     */
    public void enableDebug(String id) {
        logger.info("Enabling debug of the proxy service with id : {}, of the running configuration", id);
        ProxyService proxyService = proxyServices.get(id);
        if (proxyService != null) {
            proxyService.setDebugOn(true);
            // The info line above logs the request; this debug line is logged only once the flag
            // has actually been set.
            logger.debug("Enabled debug for service : {}", id);
        } else {
            throw new IllegalArgumentException("Invalid proxy service : " + id);
        }
    }

    /**
     * Disables debug for the ProxyService identified by the given id
     * @param id the id of the ProxyService
     */
    public void disableDebug(String id) {
        logger.info("Disabling debug of the proxy service with id : {}, of the running configuration", id);
        ProxyService proxyService = proxyServices.get(id);
        if (proxyService != null) {
            proxyService.setDebugOn(false);
            logger.debug("Disabled debug for service : {}", id);
        } else {
            throw new IllegalArgumentException("Invalid proxy service : " + id);
        }
    }

    /**
     * Resets the statistics of the ProxyService identified by the given id
     * @param id the id of the ProxyService
     */
    public void resetStatistics(String id) {
        logger.info(
                "Resetting statistics of the proxy service with id : {}, of the running configuration", id);
        ProxyService proxyService = proxyServices.get(id);
        if (proxyService != null) {
            proxyService.resetStatistics();
        } else {
            throw new IllegalArgumentException("Invalid proxy service : " + id);
        }
    }

}
