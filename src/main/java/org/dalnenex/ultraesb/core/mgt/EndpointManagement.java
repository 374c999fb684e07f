package org.dalnenex.ultraesb.core.mgt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dalnenex.ultraesb.api.ConfigurationEvent.ElementType;
import org.dalnenex.ultraesb.core.endpoint.Address;
import org.dalnenex.ultraesb.core.endpoint.Endpoint;
import org.dalnenex.ultraesb.jmx.core.EndpointManagementMXBean;
import org.dalnenex.ultraesb.jmx.view.AddressView;
import org.dalnenex.ultraesb.jmx.view.EndpointView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ConfigurationElementManagement for the Enpoints
 */
public class EndpointManagement extends ConfigurationElementManagement implements EndpointManagementMXBean {

    private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
    private static final Logger logger = LoggerFactory.getLogger(EndpointManagement.class);

    /**
     * Shut down the EndpointManagement
     */
    public void shutdown() {
        // Iterates over a copy because unregisterEndpoint removes from the map being walked;
        // iterating the live values would throw ConcurrentModificationException.
        for (Endpoint ep : new ArrayList<Endpoint>(endpoints.values())) {
            unregisterEndpoint(ep);
        }
    }

    /**
     * Registers an Endpoint with the EndpointManagement
     * @param ep the Endpoint to be added
     */
    public void registerEndpoint(Endpoint ep) {
        assertInitialized();
        // Keyed by id, so registering a second endpoint with the same id replaces the first in the
        // map while watchers still receive an ADD for the new one.
        endpoints.put(ep.getId(), ep);
        elementRegistered(ElementType.ELEMENT_TYPE_ENDPOINT, ep);
    }

    /**
     * Unregisters an Endpoint with the EndpointManagement
     * @param ep the Endpoint to be removed
     */
    public void unregisterEndpoint(Endpoint ep) {
        assertInitialized();
        // Removal is by id, so an endpoint object that was already replaced under the same id
        // removes the newer entry.
        endpoints.remove(ep.getId());
        elementUnregistered(ElementType.ELEMENT_TYPE_ENDPOINT, ep);
    }

    /**
     * Marks an Endpoint as OUTDATE
     * @param ep the Endpoint to be marked as OUTDATE
     */
    public void outdateEndpoint(Endpoint ep) {
        assertInitialized();
        // Outdating removes the endpoint just like unregistering; only the event type sent to
        // watchers differs.
        endpoints.remove(ep.getId());
        elementOutdated(ElementType.ELEMENT_TYPE_ENDPOINT, ep);
    }

    /**
     * Retrieve a List of the basic views of all the Endpoints managed by the Management
     * @return a List of basic views of all the Endpoints managed by the Management
     */
    public List<EndpointView> getEndpoints() {
        // Views are built from the live map, so the list order follows HashMap iteration and is
        // not stable.
        List<EndpointView> views = new ArrayList<EndpointView>(endpoints.size());
        for (Endpoint endpoint : endpoints.values()) {
            views.add(endpoint.toBasicView());
        }
        return views;
    }

    /**
     * Retrieve the detailed view of an Endpoint identified by the given id
     * @param id the id of the Endpoint needed
     * @return the detailed view of the Endpoint
     */
    public EndpointView getEndpoint(String id) {
        Endpoint endpoint = endpoints.get(id);

        if (endpoint != null) {
            // The list method returns basic views while this returns the detailed one.
            return endpoint.toDetailedView();
        } else {
            throw new IllegalArgumentException("Invalid endpoint : " + id);
        }
    }

    /**
     * Retrieve a list of addresses of an Endpoint identified by the given id
     * @param id the id of the Endpoint of which the addresses are needed
     * @return a list of addresses of an Endpoint identified by the given id
     */
    public List<AddressView> getAddresses(String id) {
        Endpoint endpoint = endpoints.get(id);

        if (endpoint != null) {
            return endpoint.getAddressViews();
        } else {
            throw new IllegalArgumentException("Invalid endpoint : " + id);
        }
    }

    /**
     * Retrieve a detailed view of an address of an Endpoint
     * @param epId the id of the endpoint
     * @param addrId the id of the address
     * @return A detailed view of the address of an Endpoint
     */
    public AddressView getAddress(String epId, String addrId) {
        Endpoint endpoint = endpoints.get(epId);

        if (endpoint != null) {
            return endpoint.getAddressView(addrId);
        } else {
            throw new IllegalArgumentException("Invalid endpoint : " + epId);
        }
    }

    /**
     * Find the number of endpoints managed by the Management
     * @return the number of endpoints managed by the Management
     */
    public int getEndpointCount() {
        return endpoints.size();
    }

    /**
     * Update the Endpoint with the given view
     * @param view the view of the endpoint
     */
    public void updateEndpoint(EndpointView view) {
        logger.info(
            "Updating the endpoint with id : {}, of the running configuration", view.getId());
        // The view's id selects the endpoint, so a view cannot rename an endpoint; an unknown id
        // is rejected.
        Endpoint endpoint = endpoints.get(view.getId());
        if (endpoint != null) {
            endpoint.updateFromView(view);
        } else {
            throw new IllegalArgumentException("Invalid endpoint id : " + view.getId());
        }
    }

    /**
     * Starts the Endpoint identified by the given id
     * @param id the id of the endpoint to be started
     */
    public void start(String id) {
        logger.info(
                "Starting the endpoint with id : {}, of the running configuration", id);
        Endpoint endpoint = endpoints.get(id);
        if (endpoint != null) {
            endpoint.start();
        } else {
            throw new IllegalArgumentException("Invalid endpoint : " + id);
        }
    }

    /**
     * Stops the Endpoint identified by the given id
     * @param id the id of the endpoint to be stopped
     */
    public void stop(String id) {
        logger.info(
                "Stopping the endpoint with id : {}, of the running configuration", id);
        Endpoint endpoint = endpoints.get(id);
        if (endpoint != null) {
            endpoint.stop();
        } else {
            throw new IllegalArgumentException("Invalid endpoint : " + id);
        }
    }

    /**
     * Resets the statistics of the Endpoint with the given id
     * @param id the id of the endpoint
     */
    public void resetStatistics(String id) {
        logger.info(
               "Resetting statistics of the endpoint with id : {}, of the running configuration", id);
        Endpoint endpoint = endpoints.get(id);
        if (endpoint != null) {
            endpoint.resetStatistics();
        } else {
            throw new IllegalArgumentException("Invalid endpoint : " + id);
        }
    }

    /**
     * Reset the statistics of an address of an Endpoint
     * @param epId the id of the Endpoint
     * @param addressId the id of the address
     */
    public void resetAddressStatistics(String epId, String addressId) {
        logger.info(
                "Resetting statistics of the address with id : {}, of the endpoint with id : {}, of the running configuration", addressId, epId);
        Endpoint endpoint = endpoints.get(epId);
        if (endpoint != null) {
            Address address = endpoint.getAddress(addressId);
            if (address != null) {
                address.resetStatistics();
            } else {
                // Both the endpoint and the address must exist; each missing level gets its own
                // message.
                throw new IllegalArgumentException("Invalid address : " + addressId + " for endpoint : " + epId);
            }
        } else {
            throw new IllegalArgumentException("Invalid endpoint : " + epId);
        }
    }

    /**
     * Enable debug for an Endpoint
     * @param id the id of the endpoint
     */
    public void enableDebug(String id) {
        logger.info("Enabling debug of the endpoint with id : {}, of the running configuration", id);
        Endpoint endpoint = endpoints.get(id);
        if (endpoint != null) {
            endpoint.setDebugOn(true);
        } else {
            throw new IllegalArgumentException("Invalid endpoint : " + id);
        }
    }

    /**
     * Disables debug for an Endpoint
     * @param id the id of the endpoint
     */
    public void disableDebug(String id) {
        logger.info("Disabling debug of the endpoint with id : {}, of the running configuration", id);
        Endpoint endpoint = endpoints.get(id);
        if (endpoint != null) {
            endpoint.setDebugOn(false);
        } else {
            throw new IllegalArgumentException("Invalid endpoint : " + id);
        }
    }

    /**
     * Update an address of an Endpoint with the given view
     * @param epId the id of the Endpoint
     * @param addrId the id of the address
     * @param view the view of the address to be updated
     */
    public void updateAddress(String epId, String addrId, AddressView view) {
        logger.info(
                    "Updating the address with id : {}, of the endpoint with endpoint id : {}, of the running configuration", addrId, epId);
        Endpoint endpoint = endpoints.get(epId);
        if (endpoint != null) {
            Address address = endpoint.getAddress(addrId);
            if (address != null) {
                address.updateFromView(view);
            } else {
                throw new IllegalArgumentException("Invalid address : " + addrId + " for endpoint : " + epId);
            }
        } else {
            throw new IllegalArgumentException("Invalid endpoint : " + epId);
        }
    }

    /**
     * Start an address of an Endpoint
     * @param epId the id of the endpoint
     * @param addrId the id of the address to be started
     */
    public void startAddress(String epId, String addrId) {
        logger.info(
                "Starting the address with id : {}, of the endpoint with endpoint id : {}, of the running configuration", addrId, epId);
        Endpoint endpoint = endpoints.get(epId);
        if (endpoint != null) {
            Address address = endpoint.getAddress(addrId);
            if (address != null) {
                address.start();
            } else {
                throw new IllegalArgumentException("Invalid address : " + addrId);
            }
        } else {
            throw new IllegalArgumentException("Invalid endpoint : " + epId);
        }
    }

    /**
     * Stop an address of an Endpoint
     * @param epId the id of the Endpoint
     * @param addrId the id of the address to be stopped
     */
    public void stopAddress(String epId, String addrId) {
        logger.info(
                "Stopping the address with id : {}, of the endpoint with endpoint id : {}, of the running configuration", addrId, epId);
        Endpoint endpoint = endpoints.get(epId);
        if (endpoint != null) {
            Address address = endpoint.getAddress(addrId);
            if (address != null) {
                address.stop();
            } else {
                throw new IllegalArgumentException("Invalid address : " + addrId);
            }
        } else {
            throw new IllegalArgumentException("Invalid endpoint : " + epId);
        }
    }

    /**
     * Add an address to an Endpoint with the given the View of the Address
     * @param epId the id of the Endpoint
     * @param addrId the id of the address to be added
     * @param view the view of the address to be added
     */
    public void addAddress(String epId, String addrId, AddressView view) {
        logger.info(
                "Adding the address with id : {}, into the endpoint with endpoint id : {}, of the running configuration", addrId, epId);
        Endpoint endpoint = endpoints.get(epId);
        if (endpoint != null) {
            // addrId is only logged; the address added is described wholly by the view.
            endpoint.addAddress(view);
        } else {
            throw new IllegalArgumentException("Invalid endpoint : " + epId);
        }
    }

    /**
     * Delete an address of an Endpoint
     * @param epId the id of the Endpoint
     * @param addrId the id of the address to be deleted
     */
    public void deleteAddress(String epId, String addrId) {
        logger.info(
                "Removing the address with id : {}, from the endpoint with endpoint id : {}, of the running configuration", addrId, epId);
        Endpoint endpoint = endpoints.get(epId);
        if (endpoint != null) {
            // What happens for an address id the endpoint lacks is left to the endpoint.
            endpoint.deleteAddress(addrId);
        } else {
            throw new IllegalArgumentException("Invalid endpoint : " + epId);
        }
    }

}
