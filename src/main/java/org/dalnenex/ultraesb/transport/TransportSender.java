package org.dalnenex.ultraesb.transport;

import org.dalnenex.ultraesb.api.ConfigurationElement;
import org.dalnenex.ultraesb.core.MessageImpl;

/**
 * Sends messages out over one protocol. The configuration finds the sender of an address by the
 * protocol of the address value, as Util.getProtocol gives it.
 */
public interface TransportSender extends ConfigurationElement {

    /**
     * The outcome of a send
     */
    enum SendingResult {
        /**
         * FAILED is declared first, so its ordinal is 0. Anything that stores ordinals depends on
         * this order.
         */
        FAILED, SUCCESSFUL
    }

    /**
     * Sends the message to its destination URL
     * @param msg the message to send
     * @return SUCCESSFUL once the message is handed over, FAILED on a transport error
     */
    SendingResult send(MessageImpl msg);

    /**
     * @return the protocol this sender serves, such as "jms"
     */
    String getProtocol();

    void start();

    void stop();
}
