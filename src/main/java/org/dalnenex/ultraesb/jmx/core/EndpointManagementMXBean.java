package org.dalnenex.ultraesb.jmx.core;

import java.util.List;

import org.dalnenex.ultraesb.jmx.view.AddressView;
import org.dalnenex.ultraesb.jmx.view.EndpointView;

/**
 * The MXBean interface of the EndpointManagement
 */
public interface EndpointManagementMXBean extends ArtifactManagementMXBean {

    /**
     * Retrieve a List of the basic views of all the Endpoints managed by the Management
     * @return a List of basic views of all the Endpoints managed by the Management
     */
    List<EndpointView> getEndpoints();

    /**
     * Retrieve the detailed view of an Endpoint identified by the given id
     * @param id the id of the Endpoint needed
     * @return the detailed view of the Endpoint
     */
    EndpointView getEndpoint(String id);

    /**
     * Retrieve a list of addresses of an Endpoint identified by the given id
     * @param id the id of the Endpoint of which the addresses are needed
     * @return a list of addresses of an Endpoint identified by the given id
     */
    List<AddressView> getAddresses(String id);

    /**
     * Retrieve a detailed view of an address of an Endpoint
     * @param epId the id of the endpoint
     * @param addrId the id of the address
     * @return A detailed view of the address of an Endpoint
     */
    AddressView getAddress(String epId, String addrId);

    /**
     * Find the number of endpoints managed by the Management
     * @return the number of endpoints managed by the Management
     */
    int getEndpointCount();

    /**
     * Update the Endpoint with the given view
     * @param view the view of the endpoint
     */
    void updateEndpoint(EndpointView view);

    /**
     * Reset the statistics of an address of an Endpoint
     * @param epId the id of the Endpoint
     * @param addressId the id of the address
     */
    void resetAddressStatistics(String epId, String addressId);

    /**
     * Update an address of an Endpoint with the given view
     * @param epId the id of the Endpoint
     * @param addrId the id of the address
     * @param view the view of the address to be updated
     */
    void updateAddress(String epId, String addrId, AddressView view);

    /**
     * Start an address of an Endpoint
     * @param epId the id of the endpoint
     * @param addrId the id of the address to be started
     */
    void startAddress(String epId, String addrId);

    /**
     * Stop an address of an Endpoint
     * @param epId the id of the Endpoint
     * @param addrId the id of the address to be stopped
     */
    void stopAddress(String epId, String addrId);

    /**
     * Add an address to an Endpoint with the given the View of the Address
     * @param epId the id of the Endpoint
     * @param addrId the id of the address to be added
     * @param view the view of the address to be added
     */
    void addAddress(String epId, String addrId, AddressView view);

    /**
     * Delete an address of an Endpoint
     * @param epId the id of the Endpoint
     * @param addrId the id of the address to be deleted
     */
    void deleteAddress(String epId, String addrId);
}
