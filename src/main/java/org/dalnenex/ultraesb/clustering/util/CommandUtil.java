package org.dalnenex.ultraesb.clustering.util;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.JMX;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.dalnenex.ultraesb.jmx.JMXConstants;
import org.dalnenex.ultraesb.jmx.core.ArtifactManagementMXBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for the commands
 */
public class CommandUtil {

    private static final Logger logger = LoggerFactory.getLogger(CommandUtil.class);

    /**
     * Filled lazily with one proxy per artifact type and never cleared, so a proxy outlives any
     * re-registration of its MBean.
     */
    private static Map<JMXConstants.ArtifactType, ArtifactManagementMXBean> mXBeanCache = new HashMap<JMXConstants.ArtifactType, ArtifactManagementMXBean>();

    /**
     * Reach the ArtifactManagementMXBean created within the current VM using the
     * MBeanServer
     *
     * @param type
     *          The type of the Artifact, for which the ArtifactManagementMXBean
     *          implementation instance will be returned, provided that it is created in the VM.
     * @return An ArtifactManagementMXBean for the specified type, or null if not found or an error occurred.  
     */
    public static ArtifactManagementMXBean getArtifactManagementMXBeanLocalProxy(final JMXConstants.ArtifactType type) {
        if (mXBeanCache.containsKey(type)) {
            return mXBeanCache.get(type);
        }

        // For ENDPOINT the name becomes org.dalnenex.ultraesb:Name=Endpoints.
        String objectName = "org.dalnenex.ultraesb:Name=";
        switch (type) {
            case ENDPOINT: objectName += "Endpoints";
                break;
            case SEQUENCE: objectName += "Sequences";
                break;
            case PROXY_SERVICE: objectName += "ProxyServices";
                break;
            // Unsupported types are never cached, so each call logs the error again and returns
            // null.
            default:
                logger.error("Invalid type for looking up MXBean");
                return null;
        }

        try {
            // Creating the proxy does not check that the MBean is registered. A missing bean only
            // shows up when a proxy method is invoked.
            ArtifactManagementMXBean proxy = JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
                    new ObjectName(objectName), ArtifactManagementMXBean.class);
            if (proxy != null) {
                mXBeanCache.put(type, proxy);
            }
            return proxy;
        } catch (MalformedObjectNameException e) {
            logger.error("Couldn't retrieve the ArtifactManagementMXBean due to the wrong object name being provided",
                    e);
            return null;
        }
    }
}
