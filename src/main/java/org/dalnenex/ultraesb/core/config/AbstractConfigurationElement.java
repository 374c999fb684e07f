package org.dalnenex.ultraesb.core.config;

import org.dalnenex.ultraesb.api.ConfigurationElement;
import org.dalnenex.ultraesb.core.ConfigurationImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;

/**
 * The base class of the elements defined in the configuration, with their id, state and debug flag
 */
public abstract class AbstractConfigurationElement implements ConfigurationElement, BeanNameAware {

    /**
     * getClass() names the logger after the concrete subclass, not this base class.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected String id;
    /**
     * Volatile, so a start or stop on one thread is seen by readers on others without locking.
     */
    protected volatile ConfigurationElement.State state = ConfigurationElement.State.STOPPED;
    protected ConfigurationImpl config;
    protected boolean debugOn;
    protected String derivedName;

    /**
     * Spring calls this with the bean name, so the id is the bean's name in the configuration.
     */
    public void setBeanName(String name) {
        this.id = name;
    }

    public String getId() {
        return id;
    }

    public ConfigurationElement.State getState() {
        return state;
    }

    public void setState(ConfigurationElement.State state) {
        this.state = state;
    }

    public void setConfig(ConfigurationImpl config) {
        this.config = config;
    }

    public boolean isDebugOn() {
        return debugOn;
    }

    public void setDebugOn(boolean debugOn) {
        this.debugOn = debugOn;
    }

    /**
     * Logs the given message and throws an IllegalStateException with it
     * @param message the reason
     */
    protected void throwIllegalStateException(String message) {
        // Logged before throwing, so the message reaches the log even if a caller swallows the
        // exception.
        logger.error(message);
        throw new IllegalStateException(message);
    }

    public abstract void start();

    public abstract void stop();
}
