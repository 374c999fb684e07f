package org.dalnenex.ultraesb.jmx.element;

import java.util.List;

import org.dalnenex.ultraesb.jmx.view.AddressView;
import org.dalnenex.ultraesb.jmx.view.EndpointView;

/**
 * The detailed MXBean of an Endpoint
 */
public interface EndpointMXBean {

    /**
     * @return the detailed view of the endpoint, with its counts and addresses
     */
    EndpointView getDetails();

    /**
     * @return the detailed views of the addresses of the endpoint
     */
    List<AddressView> getAddressViews();

    /**
     * Addresses added while the endpoint is started are started at once by Address.createFromView.
     */
    void start();

    void stop();

    /**
     * Makes every address of the endpoint active again
     */
    void switchOn() throws Exception;

    /**
     * Takes every address of the endpoint out of use
     */
    void switchOff() throws Exception;

    /**
     * Address statistics are reset with Address.resetStatistics, which leaves address states as
     * they are.
     */
    void resetStatistics();
}
