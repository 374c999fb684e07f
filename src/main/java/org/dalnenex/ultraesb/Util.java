/*
 * Static helpers for the ESB runtime: copying streams, pulling a protocol out of an address,
 * registering JMX beans, formatting times and numbers, switching log levels, spotting Spring
 * config files, and collecting JVM and OS metrics. getSystemInformation and getGraphInformation
 * read the platform management beans, and the first turns each value into display text through the
 * number and time formatters below. The com.sun OS bean proxies and the platform server are
 * created lazily and cached in static fields. getSunOperatingSystemMXBean and
 * getUnixOperatingSystemMXBean share the cached server.
 */
package org.dalnenex.ultraesb;

import com.sun.management.OperatingSystemMXBean;
import com.sun.management.UnixOperatingSystemMXBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.CompilationMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.dalnenex.ultraesb.core.ConfigurationImpl;
import org.dalnenex.ultraesb.jmx.view.GraphView;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General utility methods
 */
public class Util {

    private static final Logger logger = LoggerFactory.getLogger(Util.class);

    /**
     * FastDateFormat is thread-safe, so one shared instance serves every caller of getAsUTCString.
     */
    private static final FastDateFormat utcDateFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * Groups digits in threes, so 1234567 becomes "1,234,567" with the default locale's separator;
     * used by every count and size formatter here.
     */
    private static final NumberFormat formatter = new DecimalFormat("###,###,###,###,###,###");

    /**
     * Cached proxy, null until the first successful lookup in getSunOperatingSystemMXBean, and
     * stays null when the platform bean is not of that type.
     */
    private static OperatingSystemMXBean sunOperatingSystemMXBean;
    /**
     * Cached proxy for the Unix subtype, filled by getUnixOperatingSystemMXBean under the same
     * rules.
     */
    private static UnixOperatingSystemMXBean unixOperatingSystemMXBean;
    /**
     * Platform MBean server, taken on first use by either proxy getter and reused afterwards.
     */
    private static MBeanServerConnection server;

    private Util() {
        // this is a static utility class, the constructor is not allowed
    }

    /**
     * Copies in 4 KB chunks until read returns 0 or -1, then closes both streams even if a read or
     * write throws; errors from close are swallowed. Callers must not use either stream
     * afterwards.
     */
    public static void copyStreams(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                try {in.close();} catch (IOException ignore) {}
            }
            if (out != null) {
                try {out.close();} catch (IOException ignore) {}
            }
        }
    }

    public static String getProtocol(String url) {
        if (url == null) {
            return null;
        }
        int endPos = url.indexOf('}');
        if (endPos != -1) {
            int startPos = url.indexOf('{');
            // If there is a '}' but no '{', startPos is -1 and the substring starts at 0, so
            // "abc}x" gives "abc".
            return url.substring(startPos + 1, endPos);
        }
        //if not in {} style, take everything before the first :
        endPos = url.indexOf(':');
        if (endPos == -1) {
            return null;
        }
        return url.substring(0, endPos);
    }

    /**
     * Replaces any bean already registered under the same name. A malformed name or a
     * non-compliant bean is logged as a warning and never thrown to the caller.
     */
    public static void registerMBean(Object mbeanInstance, String objectName) {
        try {
            ObjectName name = new ObjectName(objectName);
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            Set set = mbs.queryNames(name, null);
            //there are no other mbeans using this objectname
            if (set != null && set.isEmpty()) {
                mbs.registerMBean(mbeanInstance, name);
            } else {
                //we found one or more existing mbeans using the objectname -
                //so we just unregister the old one and register the new one
                mbs.unregisterMBean(name);
                mbs.registerMBean(mbeanInstance, name);
            }
        } catch (Exception e) {
            logger.warn("Error registering a MBean with objectname ' " + objectName + " ' for JMX management", e);
        }
    }

    /**
     * All failures are ignored, including a malformed name or a name that is not registered, so
     * calling this twice is harmless.
     */
    public static void unregisterMBean(String objectName) {
        try {
            ObjectName name = new ObjectName(objectName);
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(name);
        } catch (Exception ignore) {
        }
    }

    /**
     * Any formatting failure is rethrown as IllegalArgumentException, and the original exception
     * is not attached.
     */
    public static String getAsUTCString(long time) {
        try {
            return utcDateFormat.format(new Date(time));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid time : in milliseconds " + time);
        }
    }

    /**
     * Peels off whole days, then hours, then minutes, then seconds. For example, 90061000 ms is 1
     * day (86400000), leaving 3661000, which is 1 h, leaving 61000, which is 1 min, leaving 1000,
     * which is 1 s, giving "1 Days, 1 H: 1 M: 1 S". Leftover milliseconds are dropped.
     */
    public static String getMillisecondsAsTime(long millis) {
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        millis -= days * (1000 * 60 * 60 * 24);
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        millis -= hours * (1000 * 60 * 60);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        millis -= minutes * (1000 * 60);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        return String.format("%d Days, %d H: %d M: %d S", days, hours, minutes, seconds);
    }

    /**
     * Forces the named log4j logger to DEBUG, creating the logger if it does not exist yet.
     */
    public static void enableDebugOnLogger(String logger) {
        LogManager.getLogger(logger).setLevel(Level.DEBUG);
    }

    /**
     * Sets the logger to INFO rather than restoring whatever level or inherited level it had
     * before.
     */
    public static void disableDebugOnLogger(String logger) {
        LogManager.getLogger(logger).setLevel(Level.INFO);
    }

    /**
     * Returns 'true' if its an UltraESB config file and
     * returns 'false' if it is NOT an UltraESB config file.
     *
     * The file is only scanned with a streaming parser for a Spring 'beans'
     * element, without loading DTDs or external entities.
     *
     * @param fileName the name of the XML configuration file of interest
     * @return 'true' if its an UltraESB config file | 'false' if it is NOT an UltraESB config file
     */
    public static boolean isUltraConfig(String fileName) {
        InputStream is = null;
        XMLEventReader xmlEventReader = null;
        try {
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            is = new FileInputStream(new File(fileName));
            xmlEventReader = inputFactory.createXMLEventReader(is);
            while (xmlEventReader.hasNext()) {
                XMLEvent event = xmlEventReader.nextEvent();
                if (event.getEventType() == XMLStreamConstants.START_ELEMENT) {
                    StartElement startElement = event.asStartElement();
                    // Both the local name and the Spring beans namespace must match; a "beans"
                    // element in another namespace does not count. The first match ends the scan
                    // early.
                    if("beans".equals(startElement.getName().getLocalPart()) &&
                            "http://www.springframework.org/schema/beans".equals(
                                    startElement.getName().getNamespaceURI())){
                        return true;
                    }
                }
            }
            // The document ended without any matching element.
            return false;
        } catch (Exception e){
            // Any failure, such as a missing file or malformed XML, is reported as "not a config
            // file" instead of being thrown.
            return false;
        } finally {
            if(xmlEventReader != null){
                try {xmlEventReader.close();} catch(XMLStreamException ignore){}
            }
            if(is != null){
                try {is.close();} catch(IOException ignore){}
            }
        }
    }

    public static String formatNumberWithThousandSeparator(long l) {
        return formatter.format(l);
    }

    public static String formatKBytes(long bytes) {
        // -1 is the JMX marker for an undefined size, such as a missing heap maximum, so it is
        // passed through rather than divided.
        if (bytes == -1) {
            return "-1K";
        }
        // Integer division truncates, so 1536 bytes shows "1K" and 2097152 bytes shows "2,048K".
        long kb = bytes / 1024;
        return Util.formatNumberWithThousandSeparator(kb) + "K";
    }

    /**
     * Produces a map of system information names to their formatted values
     *
     * @return map containing os, memory, gc, runtime, compilation, thread and class loading information
     */
    public static Map<String,String> getSystemInformation() {
        // TreeMap keeps keys sorted, so entries come out grouped by prefix (cl-, gc-, mem-, os-,
        // ...) whatever the insertion order.
        Map<String,String> map = new TreeMap<String, String>();
        /* OS properties */
        java.lang.management.OperatingSystemMXBean osMBean = ManagementFactory.getOperatingSystemMXBean();

        map.put("os-name", osMBean.getName());
        map.put("os-arch", osMBean.getArch());
        map.put("os-version", osMBean.getVersion());
        map.put("os-procs", Integer.toString(osMBean.getAvailableProcessors()));

        // These attributes are read by name and exist only on some platforms. The first missing
        // one throws, and the rest of this block, including the ulimit entry, is skipped silently.
        try {
            map.put("os-open-file-descriptor-count", Util.formatNumberWithThousandSeparator(
                    (Long) ManagementFactory.getPlatformMBeanServer().getAttribute(
                            new ObjectName(ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME),
                            "OpenFileDescriptorCount")));

            map.put("os-max-file-descriptor-count", Util.formatNumberWithThousandSeparator(
                    (Long) ManagementFactory.getPlatformMBeanServer().getAttribute(
                            new ObjectName(ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME),
                            "MaxFileDescriptorCount")));

            // The load average is negative when unavailable; two decimals are kept, so 1.234 shows
            // as "1.23".
            map.put("os-load-average", String.format("%.2f",
                    (Double) ManagementFactory.getPlatformMBeanServer().getAttribute(
                            new ObjectName(ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME),
                            "SystemLoadAverage")));

            // The ultra.ulimit system property must be a plain number; a non-numeric value throws
            // NumberFormatException, which the surrounding catch swallows, leaving no os-ulimit
            // entry.
            String ulimit = System.getProperty("ultra.ulimit");
            map.put("os-ulimit", ulimit == null ? "Unknown" : Util.formatNumberWithThousandSeparator(
                    Long.parseLong(ulimit)));
        } catch (Exception ignore) {}

        OperatingSystemMXBean sunOSMBean = getSunOperatingSystemMXBean();
        // These entries appear only when the com.sun extension bean is present. Memory sizes are
        // shown in K, while the swap figures stay in raw bytes.
        if (sunOSMBean != null) {
            map.put("sun-os-cpu-time", Util.formatNumberWithThousandSeparator(sunOSMBean.getProcessCpuTime()));
            map.put("sun-os-total-physical-mem", Util.formatKBytes(sunOSMBean.getTotalPhysicalMemorySize()));
            map.put("sun-os-free-physical-mem", Util.formatKBytes(sunOSMBean.getFreePhysicalMemorySize()));
            map.put("sun-os-committed-virtual-mem", Util.formatKBytes(sunOSMBean.getCommittedVirtualMemorySize()));
            map.put("sun-os-total-swap-space", Util.formatNumberWithThousandSeparator(sunOSMBean.getTotalSwapSpaceSize()));
            map.put("sun-os-free-swap-space", Util.formatNumberWithThousandSeparator(sunOSMBean.getFreeSwapSpaceSize()));
        }

        /* VIRTUAL machine information - Memory */
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage u = memoryBean.getHeapMemoryUsage();
        map.put("mem-heap-size", Util.formatKBytes(u.getUsed()));
        map.put("mem-committed", Util.formatKBytes(u.getCommitted()));
        map.put("mem-max-heap-size", Util.formatKBytes(u.getMax()));
        map.put("mem-heap-objects-pending-finalization", Util.formatNumberWithThousandSeparator(
                memoryBean.getObjectPendingFinalizationCount()));
        /* GC-name information */
        Collection<GarbageCollectorMXBean> garbageCollectors = ManagementFactory.getGarbageCollectorMXBeans();
        // Each collector adds two entries keyed by its own name. A collection time of -1 means
        // undefined and is shown as "Unavailable".
        for (GarbageCollectorMXBean garbageCollectorMBean : garbageCollectors) {
            String gcName = garbageCollectorMBean.getName();
            long gcCount = garbageCollectorMBean.getCollectionCount();
            long gcTime = garbageCollectorMBean.getCollectionTime();
            map.put("gc-" + gcName + "-collections", Util.formatNumberWithThousandSeparator(gcCount));
            map.put("gc-" + gcName + "-gc-time",
                    gcTime < 0 ? "Unavailable" : Util.formatNumberWithThousandSeparator(gcTime));
        }
        /* VIRTUAL machine information - Runtime */
        RuntimeMXBean rmBean = ManagementFactory.getRuntimeMXBean();
        map.put("vm-instance-name", rmBean.getName());
        map.put("vm-name", rmBean.getVmName());
        map.put("vm-vendor", rmBean.getVmVendor());
        map.put("vm-version", rmBean.getVmVersion());
        // Uptime is shown in the days, hours, minutes and seconds layout; start time goes through
        // the shared date formatter.
        map.put("vm-uptime", getMillisecondsAsTime(rmBean.getUptime()));
        map.put("vm-starttime", getAsUTCString(rmBean.getStartTime()));
        /* Compilation information */
        CompilationMXBean cmpMBean = ManagementFactory.getCompilationMXBean();
        map.put("cmp-jit-compiler", cmpMBean.getName());
        // Total compilation time is read only when the JIT supports it, because otherwise the
        // getter throws.
        map.put("cmp-compilation-time", cmpMBean.isCompilationTimeMonitoringSupported() ?
                Util.formatNumberWithThousandSeparator(cmpMBean.getTotalCompilationTime()) : "Unavailable");
        /* Thread information */
        ThreadMXBean tmBean = ManagementFactory.getThreadMXBean();
        map.put("thread-count", Integer.toString(tmBean.getThreadCount()));
        map.put("thread-daemon-count", Integer.toString(tmBean.getDaemonThreadCount()));
        map.put("thread-peak-count", Integer.toString(tmBean.getPeakThreadCount()));
        map.put("thread-total-started-count", Util.formatNumberWithThousandSeparator(tmBean.getTotalStartedThreadCount()));
        /* Class loading information */
        ClassLoadingMXBean clMBean = ManagementFactory.getClassLoadingMXBean();
        map.put("cl-loaded-count", Util.formatNumberWithThousandSeparator(clMBean.getLoadedClassCount()));
        map.put("cl-unloaded-count", Util.formatNumberWithThousandSeparator(clMBean.getUnloadedClassCount()));
        map.put("cl-total-loaded-count", Util.formatNumberWithThousandSeparator(clMBean.getTotalLoadedClassCount()));

        return map;
    }

    /**
     * Places important variables into a GraphView object
     *
     * @return GraphView object
     */
    public static GraphView getGraphInformation(ConfigurationImpl config) {
        // Unlike getSystemInformation, raw numbers are stored without any text formatting.
        GraphView gv = new GraphView();

        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage u = memoryBean.getHeapMemoryUsage();
        ThreadMXBean tmBean = ManagementFactory.getThreadMXBean();
        java.lang.management.OperatingSystemMXBean osMBean = ManagementFactory.getOperatingSystemMXBean();

        gv.setMemHeapSize(u.getUsed());
        gv.setMemMaxHeapSize(u.getMax());
        gv.setLiveThreadCount(tmBean.getThreadCount());
        gv.setMaxThreadCount(tmBean.getPeakThreadCount());
        gv.setStartedThreadCount(tmBean.getTotalStartedThreadCount());
        // The load is divided by processor count, so 2.0 on 4 processors gives 0.5. A negative
        // (unavailable) average becomes -1 instead of being divided.
        gv.setLoadAvg(osMBean.getSystemLoadAverage() < 0 ? -1 :
                osMBean.getSystemLoadAverage() / osMBean.getAvailableProcessors());

        UnixOperatingSystemMXBean unixOSMBean = getUnixOperatingSystemMXBean();
        // Without the Unix bean, file descriptor counts are reported as 0 rather than left unset.
        if (unixOSMBean != null) {
            gv.setMaxFileCount(unixOSMBean.getMaxFileDescriptorCount());
            gv.setOpenFileCount(unixOSMBean.getOpenFileDescriptorCount());
        } else {
            gv.setMaxFileCount(0);
            gv.setOpenFileCount(0);
        }

        return gv;
    }

    public static OperatingSystemMXBean getSunOperatingSystemMXBean() {
        try {
            ObjectName on = new ObjectName(ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME);
            if (server == null) {
                server = ManagementFactory.getPlatformMBeanServer();
            }
            // The type check is repeated on every call while the field is null, so a non-com.sun
            // platform pays for the lookup each time. Once a proxy is cached, later calls return
            // it directly.
            if (sunOperatingSystemMXBean == null &&
                    server.isInstanceOf(on, "com.sun.management.OperatingSystemMXBean")) {
                sunOperatingSystemMXBean = ManagementFactory.newPlatformMXBeanProxy(server,
                        ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME, OperatingSystemMXBean.class);
            }
        } catch (Exception e) {
            // Any JMX failure returns null without caching, so the next call tries again.
            return null;
        }
        return sunOperatingSystemMXBean;
    }

    public static UnixOperatingSystemMXBean getUnixOperatingSystemMXBean() {
        try {
            ObjectName on = new ObjectName(ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME);
            if (server == null) {
                server = ManagementFactory.getPlatformMBeanServer();
            }
            // Same lazy pattern as the Sun getter, but checked against the Unix subtype, which
            // supplies the file descriptor counts.
            if (unixOperatingSystemMXBean == null &&
                    server.isInstanceOf(on, "com.sun.management.UnixOperatingSystemMXBean")) {
                unixOperatingSystemMXBean = ManagementFactory.newPlatformMXBeanProxy(server,
                        ManagementFactory.OPERATING_SYSTEM_MXBEAN_NAME, UnixOperatingSystemMXBean.class);
            }
        } catch (Exception e) {
            return null;
        }
        return unixOperatingSystemMXBean;
    }

}
