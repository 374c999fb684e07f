package org.dalnenex.ultraesb.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dalnenex.ultraesb.ServerManager;
import org.dalnenex.ultraesb.Util;
import org.dalnenex.ultraesb.api.ConfigurationElement;
import org.dalnenex.ultraesb.api.ConfigurationWatcher;
import org.dalnenex.ultraesb.api.FileCache;
import org.dalnenex.ultraesb.cache.CacheManager;
import org.dalnenex.ultraesb.clustering.ClusterManager;
import org.dalnenex.ultraesb.core.config.AbstractConfigurationElement;
import org.dalnenex.ultraesb.core.endpoint.Endpoint;
import org.dalnenex.ultraesb.transport.TransportSender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * The configuration of the bus: the root Spring context and the child contexts loaded from further
 * files, keyed by their paths
 */
public class ConfigurationImpl implements org.dalnenex.ultraesb.api.Configuration {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationImpl.class);

    /** The order in which the elements start; they stop in the reverse order */
    private static final List<Class<?>> START_ORDER = new ArrayList<Class<?>>();
    static {
        START_ORDER.add(FileCache.class);
        START_ORDER.add(TransportSender.class);
        START_ORDER.add(Sequence.class);
        START_ORDER.add(Endpoint.class);
        START_ORDER.add(ProxyService.class);
    }

    private final FileSystemXmlApplicationContext root;
    /**
     * Insertion order is load order, so in the lookups below a later child wins over an earlier
     * one.
     */
    private final Map<String, FileSystemXmlApplicationContext> children =
            new LinkedHashMap<String, FileSystemXmlApplicationContext>();
    private final List<FileSystemXmlApplicationContext> outdated = new ArrayList<FileSystemXmlApplicationContext>();

    public ConfigurationImpl(String rootConfigFile) {
        // The "file:" prefix makes Spring read the path from the file system, and the absolute
        // path keeps it independent of the working directory.
        root = new FileSystemXmlApplicationContext("file:" + new File(rootConfigFile).getAbsolutePath());
    }

    public Object getBean(String id) {
        return root.getBean(id);
    }

    /**
     * @param type the type of the beans
     * @return the beans of the given type in the root and the child contexts, by their ids
     */
    public <T> Map<String, T> getBeansOfType(Class<T> type) {
        // Copying first leaves the root's map untouched. Child beans then overwrite root beans and
        // earlier children's beans that have the same id.
        Map<String, T> beans = new HashMap<String, T>(root.getBeansOfType(type));
        for (ApplicationContext child : children.values()) {
            beans.putAll(child.getBeansOfType(type));
        }
        return beans;
    }

    /**
     * Finds a sequence in the context of the given endpoint, else in the root context
     * @param ep the endpoint, or null for the root context
     * @param id the id of the sequence
     * @return the sequence, or null if there is no sequence of that id
     */
    public Sequence getSequence(Endpoint ep, String id) {
        ApplicationContext context = root;
        for (ApplicationContext child : children.values()) {
            // containsBeanDefinition looks at this child only, not at its parent. The identity
            // check picks the child that holds this very endpoint, not just one with the same id.
            if (ep != null && child.containsBeanDefinition(ep.getId()) && child.getBean(ep.getId()) == ep) {
                context = child;
            }
        }
        // containsBean also searches the parent, so from a child context a sequence defined only
        // in the root is still found.
        if (context.containsBean(id)) {
            Object bean = context.getBean(id);
            if (bean instanceof Sequence) {
                return (Sequence) bean;
            }
        }
        return null;
    }

    /**
     * @param protocol the protocol, such as "jms"
     * @return the TransportSender for the protocol, or null if there is none
     */
    public TransportSender getTransportSender(String protocol) {
        // Only the root context is searched, and the first sender with a matching protocol is
        // returned.
        for (TransportSender sender : root.getBeansOfType(TransportSender.class).values()) {
            if (protocol.equals(sender.getProtocol())) {
                return sender;
            }
        }
        return null;
    }

    public Collection<ConfigurationWatcher> getConfigurationWatchers() {
        return root.getBeansOfType(ConfigurationWatcher.class).values();
    }

    /**
     * @return the elements of the root and the child contexts, in their start order
     */
    public List<AbstractConfigurationElement> getElements() {
        List<AbstractConfigurationElement> elements = elementsOf(root);
        for (ApplicationContext child : children.values()) {
            elements.addAll(elementsOf(child));
        }
        // Each list from elementsOf is sorted, but joining them breaks the order, so the list is
        // sorted again. List.sort is stable, so within one rank root elements stay before child
        // elements.
        elements.sort(Comparator.comparingInt(ConfigurationImpl::startRank));
        return elements;
    }

    /**
     * Loads the given file as a child configuration and starts its elements. The elements of a
     * child loaded earlier from the same file are outdated, and kept until they are purged
     * @param path the path of the file
     */
    public synchronized void addOrUpdateConfiguration(String path) {
        if (!Util.isUltraConfig(path)) {
            throw new IllegalArgumentException("Not a valid configuration file : " + path);
        }
        // The key is the absolute path, so relative and absolute spellings of one file name the
        // same child.
        String key = new File(path).getAbsolutePath();
        // The root is the parent, so beans in the file can refer to root beans. The constructor
        // loads the file now, so a broken file throws before the map changes.
        FileSystemXmlApplicationContext child = new FileSystemXmlApplicationContext(
                new String[] {"file:" + key}, root);
        // The old child is outdated before the new one is deployed. It is kept open in outdated
        // and closed only by a purge or by close.
        FileSystemXmlApplicationContext old = children.put(key, child);
        if (old != null) {
            logger.info("Outdating the elements of the configuration : {}", key);
            ServerManager.getInstance().outdateElements(elementsOf(old));
            outdated.add(old);
        }
        logger.info("Deploying the elements of the configuration : {}", key);
        ServerManager.getInstance().deployElements(elementsOf(child));
    }

    /**
     * Stops and removes the elements of the child configuration loaded from the given file
     * @param path the path of the file
     */
    public synchronized void unloadConfiguration(String path) {
        String key = new File(path).getAbsolutePath();
        // The entry is removed before the undeploy. An unknown path throws and changes nothing.
        FileSystemXmlApplicationContext child = children.remove(key);
        if (child == null) {
            throw new IllegalArgumentException("No configuration is loaded from : " + path);
        }
        logger.info("Unloading the configuration : {}", key);
        ServerManager.getInstance().undeployElements(elementsOf(child));
        child.close();
    }

    /**
     * Unloads every child configuration
     */
    public synchronized void unloadAllConfigurations() {
        // The keys are copied because unloadConfiguration removes from children while this loop
        // runs.
        for (String path : new ArrayList<String>(children.keySet())) {
            unloadConfiguration(path);
        }
    }

    /**
     * Stops the outdated elements and drops their configurations
     */
    public synchronized void purgeOutdatedConfigurations() {
        // The outdated elements are stopped before their context is closed. The list is cleared
        // only after every context has been handled.
        for (FileSystemXmlApplicationContext old : outdated) {
            ServerManager.getInstance().stopElements(elementsOf(old));
            old.close();
        }
        logger.info("Purged {} outdated configurations", outdated.size());
        outdated.clear();
    }

    /**
     * Closes the root and the child contexts
     */
    public void close() {
        for (FileSystemXmlApplicationContext child : children.values()) {
            child.close();
        }
        for (FileSystemXmlApplicationContext old : outdated) {
            old.close();
        }
        root.close();
    }

    private static List<AbstractConfigurationElement> elementsOf(ApplicationContext context) {
        List<AbstractConfigurationElement> elements = new ArrayList<AbstractConfigurationElement>();
        for (AbstractConfigurationElement element : context.getBeansOfType(AbstractConfigurationElement.class).values()) {
            // Cluster and cache managers are left out, so deploying, stopping and undeploying
            // elements never touches them.
            if (!(element instanceof ClusterManager) && !(element instanceof CacheManager)) {
                elements.add(element);
            }
        }
        elements.sort(Comparator.comparingInt(ConfigurationImpl::startRank));
        return elements;
    }

    /**
     * The rank is the index of the first START_ORDER type the element is an instance of, so an
     * element of two listed types takes the earlier rank. Elements of unlisted types all share the
     * rank START_ORDER.size(), after every listed type; e.g. with five listed types they rank 5.
     */
    private static int startRank(ConfigurationElement element) {
        for (int i = 0; i < START_ORDER.size(); i++) {
            if (START_ORDER.get(i).isInstance(element)) {
                return i;
            }
        }
        return START_ORDER.size();
    }
}
