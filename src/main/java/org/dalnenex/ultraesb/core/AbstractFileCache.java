package org.dalnenex.ultraesb.core;

import org.dalnenex.ultraesb.api.FileCache;
import org.dalnenex.ultraesb.core.config.AbstractConfigurationElement;
import org.dalnenex.ultraesb.jmx.element.FileCacheMXBean;

/**
 * The base class of the FileCaches, with their JMX view
 */
public abstract class AbstractFileCache extends AbstractConfigurationElement implements FileCache, FileCacheMXBean {
}
