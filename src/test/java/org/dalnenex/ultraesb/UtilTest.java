/*
 * Checks the static helpers of Util: system and graph information, recognition of configuration
 * files, protocol parsing and formatting, stream copying, MBean registration and logger debug
 * levels. Probe is a minimal MXBean, and the MXBean suffix of its interface makes the platform
 * server expose getValue as the attribute Value.
 */
package org.dalnenex.ultraesb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.dalnenex.ultraesb.jmx.view.GraphView;
import org.junit.Test;

public class UtilTest {

    public interface ProbeMXBean {
        int getValue();
    }

    /**
     * Holds a fixed value, so the attribute read back shows which of two registrations is live.
     */
    public static class Probe implements ProbeMXBean {
        private final int value;

        Probe(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Test
    public void systemAndGraphInformation() {
        Map<String, String> info = Util.getSystemInformation();
        assertTrue(info.containsKey("os-name"));
        assertTrue(info.containsKey("os-max-file-descriptor-count"));
        // The load average is formatted with two decimals and may be negative, as the platform
        // reports -1 where it has no load average.
        assertTrue(info.get("os-load-average").matches("-?\\d+\\.\\d\\d"));
        assertEquals("Unknown", info.get("os-ulimit"));
        assertTrue(info.containsKey("vm-uptime"));

        GraphView graph = Util.getGraphInformation(null);
        assertTrue(graph.getMemHeapSize() > 0);
        assertTrue(graph.getLiveThreadCount() > 0);
        // At least one file is open while the test runs, and the open count never exceeds the
        // maximum.
        assertTrue(graph.getOpenFileCount() > 0 && graph.getOpenFileCount() <= graph.getMaxFileCount());
    }

    @Test
    public void configFileCheck() throws Exception {
        File dir = Files.createTempDirectory("util").toFile();
        File beans = new File(dir, "beans.xml");
        // Only a file holding a beans element in the Spring beans namespace counts, even when that
        // element is nested. A bare beans element without the namespace does not count, and a
        // missing file gives false instead of an error.
        Files.write(beans.toPath(), ("<x><beans xmlns=\"http://www.springframework.org/schema/beans\"/></x>")
                .getBytes(StandardCharsets.UTF_8));
        File other = new File(dir, "other.xml");
        Files.write(other.toPath(), "<beans/>".getBytes(StandardCharsets.UTF_8));
        assertTrue(Util.isUltraConfig(beans.getPath()));
        assertFalse(Util.isUltraConfig(other.getPath()));
        assertFalse(Util.isUltraConfig(new File(dir, "missing.xml").getPath()));
    }

    @Test
    public void protocolsAndFormatting() throws Exception {
        // The protocol is read either from a brace prefix or from before the colon; a plain name
        // has no protocol.
        assertEquals("jms", Util.getProtocol("{jms}orders:1"));
        assertEquals("jms", Util.getProtocol("jms:/orders"));
        assertNull(Util.getProtocol("orders"));
        // 90061000 ms is one day (86400000 ms) plus one hour (3600000 ms), one minute (60000 ms)
        // and one second (1000 ms).
        assertEquals("1 Days, 1 H: 1 M: 1 S", Util.getMillisecondsAsTime(90061000L));
        assertEquals("-1K", Util.formatKBytes(-1));
        // 1536000 bytes divided by 1024 gives 1500, shown with a grouping separator; -1 is shown
        // as is.
        assertEquals("1,500K", Util.formatKBytes(1536000));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All 10000 bytes must arrive, whatever the buffer size of the copy loop.
        Util.copyStreams(new ByteArrayInputStream(new byte[10000]), out);
        assertEquals(10000, out.size());
    }

    @Test
    public void mbeansAndLoggers() throws Exception {
        String name = "org.dalnenex.ultraesb.test:Name=Graph";
        Util.registerMBean(new Probe(1), name);
        // a second registration under the same name replaces the first
        Util.registerMBean(new Probe(2), name);
        // The attribute reads 2, the value of the second probe, so the second registration
        // replaced the first.
        assertEquals(2, ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName(name), "Value"));
        assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName(name)));
        Util.unregisterMBean(name);
        assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(new ObjectName(name)));

        Util.enableDebugOnLogger("org.dalnenex.test");
        assertEquals(Level.DEBUG, LogManager.getLogger("org.dalnenex.test").getLevel());
        Util.disableDebugOnLogger("org.dalnenex.test");
        // Disabling debug sets the level to INFO instead of clearing it, so getLevel returns INFO
        // and not null.
        assertEquals(Level.INFO, LogManager.getLogger("org.dalnenex.test").getLevel());
    }
}
