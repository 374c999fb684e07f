package org.dalnenex.ultraesb;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.PropertyConfigurator;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.dalnenex.ultraesb.api.ConfigurationElement;
import org.dalnenex.ultraesb.api.FileCache;
import org.dalnenex.ultraesb.cache.CacheManager;
import org.dalnenex.ultraesb.clustering.ClusterManager;
import org.dalnenex.ultraesb.core.ConfigurationImpl;
import org.dalnenex.ultraesb.core.MessageImpl;
import org.dalnenex.ultraesb.core.ProxyService;
import org.dalnenex.ultraesb.core.Sequence;
import org.dalnenex.ultraesb.core.config.AbstractConfigurationElement;
import org.dalnenex.ultraesb.core.endpoint.Endpoint;
import org.dalnenex.ultraesb.core.mgt.EndpointManagement;
import org.dalnenex.ultraesb.core.mgt.FileCacheManagement;
import org.dalnenex.ultraesb.core.mgt.ProxyServiceManagement;
import org.dalnenex.ultraesb.core.mgt.SequenceManagement;
import org.dalnenex.ultraesb.jmx.view.ZabbixAgentView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts a node from its root configuration file and manages its life: the cluster manager, the cache
 * manager, the JMX managements and the bus elements
 */
public class ServerManager {

    private static final Logger logger = LoggerFactory.getLogger(ServerManager.class);

    /**
     * The four MBean names are this prefix plus Endpoints, Sequences, ProxyServices or FileCaches.
     * shutdown unregisters the same four.
     */
    private static final String MGT_OBJECT_NAME = "org.dalnenex.ultraesb:Name=";

    private static final ServerManager instance = new ServerManager();

    /**
     * A daemon thread, so the timer never keeps the JVM alive. All tasks scheduled on it share
     * this one thread.
     */
    private final Timer timer = new Timer("ServerManagerTimer", true);
    private final Set<String> actingAs = new HashSet<String>();
    /**
     * main waits on this latch. shutdown counts it down as its last step.
     */
    private final CountDownLatch shutdownLatch = new CountDownLatch(1);

    /**
     * Read from the system property when the singleton is created, with "localhost" as the
     * default.
     */
    private String serverName = System.getProperty("ultra.server.name", "localhost");
    private String installationName;

    private ConfigurationImpl config;
    private ClusterManager clusterManager;
    private CacheManager cacheManager;
    private final EndpointManagement endpointManagement = new EndpointManagement();
    private final SequenceManagement sequenceManagement = new SequenceManagement();
    private final ProxyServiceManagement proxyServiceManagement = new ProxyServiceManagement();
    private final FileCacheManagement fileCacheManagement = new FileCacheManagement();

    private ServerManager() {
    }

    public static ServerManager getInstance() {
        return instance;
    }

    /**
     * Starts a node from the root configuration file given as the first argument, and stops it when
     * the JVM exits
     * @param args the path of the root configuration file
     */
    public static void main(String[] args) throws InterruptedException {
        if (args.length < 1 || !Util.isUltraConfig(args[0])) {
            System.err.println("Usage: ServerManager <root configuration file (Spring beans XML)>");
            System.exit(1);
        }
        // The absolute form is needed because a bare file name such as "root.xml" has a null
        // parent.
        File log4jConfig = new File(new File(args[0]).getAbsoluteFile().getParentFile(), "log4j.properties");
        if (log4jConfig.exists()) {
            PropertyConfigurator.configure(log4jConfig.getPath());
        }
        final ServerManager serverManager = getInstance();
        // Registered before start, so the hook also runs when the System.exit below ends a failed
        // start.
        Runtime.getRuntime().addShutdownHook(new Thread(serverManager::shutdown, "ServerManagerShutdown"));
        try {
            serverManager.start(args[0]);
        } catch (RuntimeException e) {
            logger.error("The server could not be started", e);
            System.exit(1);
        }
        // The main thread stays here until a completed shutdown releases it.
        serverManager.shutdownLatch.await();
    }

    /**
     * Starts the node: the cluster manager, the cache manager, the JMX managements and every element
     * @param rootConfigFile the path of the root configuration file
     */
    public synchronized void start(String rootConfigFile) {
        logger.info("Starting the server : {} from the configuration : {}", serverName, rootConfigFile);
        config = new ConfigurationImpl(rootConfigFile);

        // This field keeps the bean even when clustering is off. shutdown stops it only if it
        // reached STARTED.
        clusterManager = single(config.getBeansOfType(ClusterManager.class));
        if (clusterManager != null && clusterManager.isClusteringEnabled()) {
            clusterManager.setConfig(config);
            clusterManager.start();
        }
        // Assigned only after start succeeds, so shutdown never stops a cache manager that failed
        // to start or one left from an earlier run.
        cacheManager = null;
        CacheManager configuredCacheManager = single(config.getBeansOfType(CacheManager.class));
        if (configuredCacheManager != null) {
            configuredCacheManager.setConfig(config);
            configuredCacheManager.start();
            cacheManager = configuredCacheManager;
        }

        // The managements are initialised and registered before deployElements registers elements
        // with them.
        endpointManagement.initialize(config);
        sequenceManagement.initialize(config);
        proxyServiceManagement.initialize(config);
        fileCacheManagement.initialize(config);
        Util.registerMBean(endpointManagement, MGT_OBJECT_NAME + "Endpoints");
        Util.registerMBean(sequenceManagement, MGT_OBJECT_NAME + "Sequences");
        Util.registerMBean(proxyServiceManagement, MGT_OBJECT_NAME + "ProxyServices");
        Util.registerMBean(fileCacheManagement, MGT_OBJECT_NAME + "FileCaches");

        deployElements(config.getElements());
        logger.info("Server : {} started", serverName);
    }

    /**
     * Stops the node: every element, the JMX managements, the cache manager and the cluster manager
     */
    public synchronized void shutdown() {
        // A null config means the node never started or was already shut down. This makes an
        // explicit shutdown followed by the hook a no-op.
        if (config == null) {
            return;
        }
        logger.info("Shutting down the server : {}", serverName);
        // Elements are stopped first, in reverse start order, before the managements, caches and
        // cluster manager they may use.
        stopElements(config.getElements());
        endpointManagement.shutdown();
        sequenceManagement.shutdown();
        proxyServiceManagement.shutdown();
        fileCacheManagement.shutdown();
        for (String name : new String[] {"Endpoints", "Sequences", "ProxyServices", "FileCaches"}) {
            Util.unregisterMBean(MGT_OBJECT_NAME + name);
        }
        if (cacheManager != null) {
            cacheManager.stop();
        }
        if (clusterManager != null && ConfigurationElement.State.STARTED.equals(clusterManager.getState())) {
            clusterManager.stop();
        }
        config.close();
        // Cleared so a second call returns early. The latch then releases main, and since its
        // count is 1, later countDowns have no effect.
        config = null;
        logger.info("Server : {} shut down", serverName);
        shutdownLatch.countDown();
    }

    /**
     * Starts the bus elements that are not running
     */
    public synchronized void startElements() {
        logger.info("Starting the elements of the server : {}", serverName);
        for (AbstractConfigurationElement element : config.getElements()) {
            // Only STOPPED elements are started. Elements in any other state are left alone.
            if (ConfigurationElement.State.STOPPED.equals(element.getState())) {
                element.start();
            }
        }
    }

    /**
     * Stops the bus elements; JMX and the cluster manager keep running, so that a later start
     * command still arrives
     * @param graceful whether to wait for the messages in flight, after the proxy services stop
     * @param gracePeriod the longest wait for the messages in flight, in milliseconds
     */
    public synchronized void stopElements(boolean graceful, long gracePeriod) {
        logger.info("Stopping the elements of the server : {}{}", serverName, graceful ? " gracefully" : "");
        List<AbstractConfigurationElement> elements = config.getElements();
        List<AbstractConfigurationElement> proxyServices = new ArrayList<AbstractConfigurationElement>();
        for (AbstractConfigurationElement element : elements) {
            if (element instanceof ProxyService) {
                proxyServices.add(element);
            }
        }
        // Proxy services are stopped first so no new messages arrive while those in flight drain.
        // The full stop below skips them because they are no longer STARTED.
        stopElements(proxyServices);
        if (graceful) {
            long deadline = System.currentTimeMillis() + gracePeriod;
            // Polls every 100 ms. A gracePeriod of zero or less means no wait.
            while (MessageImpl.getMessagesInProcessing() > 0 && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early and the stop goes ahead.
                    break;
                }
            }
            // The stop continues even with messages still in flight; they are only logged.
            if (MessageImpl.getMessagesInProcessing() > 0) {
                logger.warn("Stopping with {} messages still in flight after the grace period",
                        MessageImpl.getMessagesInProcessing());
            }
        }
        stopElements(elements);
    }

    /**
     * Stops and starts the bus elements again
     * @param graceful whether the stop waits for the messages in flight
     * @param gracePeriod the longest wait for the messages in flight, in milliseconds
     */
    public void restart(boolean graceful, long gracePeriod) {
        logger.info("Restarting the server : {}", serverName);
        stopElements(graceful, gracePeriod);
        startElements();
    }

    /**
     * Registers the given elements with their managements, then starts them in order
     * @param elements the elements of a configuration, in their start order
     */
    public synchronized void deployElements(List<AbstractConfigurationElement> elements) {
        // All elements are registered before any starts. If one start throws, the rest stay
        // registered but not started.
        for (AbstractConfigurationElement element : elements) {
            element.setConfig(config);
            if (element instanceof Sequence) {
                sequenceManagement.registerSequence((Sequence) element);
            } else if (element instanceof Endpoint) {
                endpointManagement.registerEndpoint((Endpoint) element);
            } else if (element instanceof ProxyService) {
                proxyServiceManagement.registerProxyService((ProxyService) element);
            } else if (element instanceof FileCache) {
                fileCacheManagement.registerFileCache((FileCache) element);
            }
        }
        for (AbstractConfigurationElement element : elements) {
            element.start();
        }
    }

    /**
     * Outdates the given elements in their managements; their proxy services stop taking messages,
     * the rest keep running until they are purged
     * @param elements the elements of a replaced configuration
     */
    public synchronized void outdateElements(List<AbstractConfigurationElement> elements) {
        for (AbstractConfigurationElement element : elements) {
            if (element instanceof Sequence) {
                sequenceManagement.outdateSequence((Sequence) element);
            } else if (element instanceof Endpoint) {
                endpointManagement.outdateEndpoint((Endpoint) element);
            } else if (element instanceof ProxyService) {
                proxyServiceManagement.outdateProxyService((ProxyService) element);
                // Only proxy services are stopped, so sequences and endpoints keep serving
                // messages already in flight.
                stopElements(Collections.<AbstractConfigurationElement>singletonList(element));
            }
        }
    }

    /**
     * Stops the given elements and unregisters them from their managements
     * @param elements the elements of an unloaded configuration
     */
    public synchronized void undeployElements(List<AbstractConfigurationElement> elements) {
        // Elements are stopped, in reverse order, before they leave their managements.
        stopElements(elements);
        for (AbstractConfigurationElement element : elements) {
            if (element instanceof Sequence) {
                sequenceManagement.unregisterSequence((Sequence) element);
            } else if (element instanceof Endpoint) {
                endpointManagement.unregisterEndpoint((Endpoint) element);
            } else if (element instanceof ProxyService) {
                proxyServiceManagement.unregisterProxyService((ProxyService) element);
            } else if (element instanceof FileCache) {
                fileCacheManagement.unregisterFileCache((FileCache) element);
            }
        }
    }

    /**
     * Stops the running ones of the given elements, in the reverse of their start order
     * @param elements the elements, in their start order
     */
    public synchronized void stopElements(List<AbstractConfigurationElement> elements) {
        // Reverse order stops later elements before the earlier ones started ahead of them. Only
        // STARTED elements are stopped, so a repeated call does nothing.
        for (int i = elements.size() - 1; i >= 0; i--) {
            AbstractConfigurationElement element = elements.get(i);
            if (ConfigurationElement.State.STARTED.equals(element.getState())) {
                element.stop();
            }
        }
    }

    public ConfigurationImpl getConfiguration() {
        return config;
    }

    public ClusterManager getClusterManager() {
        return clusterManager;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getInstallationName() {
        return installationName;
    }

    public void setInstallationName(String installationName) {
        this.installationName = installationName;
    }

    /**
     * @return the service URL of the JVM's own remote JMX agent, or null when it is not enabled
     */
    public String getRemoteJmxServiceURL() {
        String port = System.getProperty("com.sun.management.jmxremote.port");
        // This is set only when the JVM was started with its remote JMX port property.
        if (port == null) {
            return null;
        }
        String host = System.getProperty("java.rmi.server.hostname");
        // The RMI host name is preferred. Otherwise the local host name is used, and "localhost"
        // if that lookup fails.
        if (host == null) {
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                host = "localhost";
            }
        }
        return "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi";
    }

    /**
     * @return the ZabbixAgentView defined in the configuration, or null
     */
    public ZabbixAgentView getZabbixAgentView() {
        // Null before start and after shutdown.
        return config == null ? null : single(config.getBeansOfType(ZabbixAgentView.class));
    }

    public Timer getTimer() {
        return timer;
    }

    public synchronized boolean isActingAs(String nodeName) {
        return actingAs.contains(nodeName);
    }

    /**
     * Makes this node act as the given node; while clustered, an ephemeral znode under nodes/actingAs
     * tells the cluster which node acts as it
     * @param nodeName the name of the node to act as
     */
    public synchronized void startActingAs(String nodeName) {
        logger.info("Server : {} starts acting as : {}", serverName, nodeName);
        // The set is updated even when the ZooKeeper write fails. The failure is only logged.
        actingAs.add(nodeName);
        if (clusterManager != null && clusterManager.isAlive()) {
            // An ephemeral znode is removed by ZooKeeper when this node's session ends, so the
            // cluster stops seeing it act as nodeName if it dies. Creating a path that already
            // exists throws, and that is logged.
            try {
                ((ZooKeeper) clusterManager.getClusteringProvider()).create(actingAsZNodePath(nodeName),
                        serverName.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
            } catch (Exception e) {
                logger.warn("Could not record acting as : " + nodeName + " in ZooKeeper", e);
            }
        }
    }

    /**
     * Stops acting as the given node
     * @param nodeName the name of the node this node acted as
     */
    public synchronized void stopActingAs(String nodeName) {
        logger.info("Server : {} stops acting as : {}", serverName, nodeName);
        actingAs.remove(nodeName);
        if (clusterManager != null && clusterManager.isAlive()) {
            try {
                ((ZooKeeper) clusterManager.getClusteringProvider()).delete(actingAsZNodePath(nodeName), -1);
            } catch (Exception e) {
                logger.warn("Could not remove acting as : " + nodeName + " from ZooKeeper", e);
            }
        }
    }

    private String actingAsZNodePath(String nodeName) {
        // Joined without a separator, so the domain root must end with '/'.
        return clusterManager.getDomainZNodeRoot() + "nodes/actingAs/" + nodeName;
    }

    private static <T> T single(Map<String, T> beans) {
        // Null when there are no beans. When there are several, the first in the map's iteration
        // order is taken.
        return beans.isEmpty() ? null : beans.values().iterator().next();
    }
}
