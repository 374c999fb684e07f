package org.dalnenex.ultraesb.jmx.view;

/**
 * The host and port of the Zabbix agent monitoring this node, defined as a bean in the configuration
 * and published by the cluster manager to ZooKeeper in its {@link #toString()} form (host:port)
 */
public class ZabbixAgentView {

    private String host;
    private int port;

    public ZabbixAgentView() {
    }

    public ZabbixAgentView(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String toString() {
        // Host "monitor" and port 1234 give "monitor:1234". A null host gives "null:1234".
        return host + ":" + port;
    }
}
