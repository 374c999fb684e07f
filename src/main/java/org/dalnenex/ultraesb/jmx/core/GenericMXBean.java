package org.dalnenex.ultraesb.jmx.core;

/**
 * The base MXBean interface of every management exposed over JMX
 */
public interface GenericMXBean {

    /**
     * Check if this Management is connected to ESB
     * @return true if connected
     */
    boolean isConnected();
}
