/*
 * Marshals one instance of each listed ControlCommand subclass with ControlCommandMarshaller,
 * unmarshals the text with ControlCommandUnmarshaller, and compares every readable bean property
 * of the copy with the original. A second test checks that an unknown class name, a fully
 * qualified class that is not a command, and an unknown property each make the unmarshaller return
 * null rather than throw.
 */
package org.dalnenex.ultraesb.clustering;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import org.dalnenex.ultraesb.clustering.commands.ArtifactManagementCommand;
import org.dalnenex.ultraesb.clustering.commands.ConfigManagementCommand;
import org.dalnenex.ultraesb.clustering.commands.LogLevelChangeCommand;
import org.dalnenex.ultraesb.clustering.commands.LoggerAdditivityChangeCommand;
import org.dalnenex.ultraesb.clustering.commands.RetryCommandCommand;
import org.dalnenex.ultraesb.clustering.commands.ServerRestartCommand;
import org.dalnenex.ultraesb.clustering.commands.ServerStartStopCommand;
import org.dalnenex.ultraesb.jmx.JMXConstants;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ControlCommandMarshallerTest {

    @Test
    public void everyCommandSurvivesMarshaling() throws Exception {
        // The restart sets non-default algorithm, grace period and delay, so a property that is
        // lost would show up as a mismatch.
        ServerRestartCommand restart = new ServerRestartCommand(true);
        restart.setAlgorithm(ServerRestartCommand.RestartAlgorithm.ROUND_ROBIN_GRACEFUL_RESTART);
        restart.setGracePeriod(1234);
        restart.setDelay(5678);
        ControlCommand[] commands = {
                restart,
                new RetryCommandCommand("ControlCommand_0000000007"),
                new ConfigManagementCommand(ConfigManagementCommand.Action.ADD_OR_UPDATE, "conf/child.xml"),
                new ConfigManagementCommand(ConfigManagementCommand.Action.UNLOAD, null),
                new LogLevelChangeCommand("org.dalnenex", "DEBUG"),
                new LoggerAdditivityChangeCommand("org.dalnenex", true),
                new ServerStartStopCommand(false, true, 2500),
                new ArtifactManagementCommand(JMXConstants.ArtifactType.PROXY_SERVICE, "ps1",
                                              ArtifactManagementCommand.Operation.RESET_STATISTICS)};

        for (ControlCommand command : commands) {
            String marshaled = new String(ControlCommandMarshaller.marshalCommand(command));
            // The marshaled text must begin with the command's simple class name; the message
            // carries the text itself for diagnosis.
            assertTrue(marshaled, marshaled.startsWith(command.getClass().getSimpleName()));
            ControlCommand copy = ControlCommandUnmarshaller.unmarshalCommand(marshaled);
            assertNotNull(marshaled, copy);
            assertEquals(command.getClass(), copy.getClass());
            // Object.class as the stop class drops getClass from the descriptors. Each property's
            // read method is invoked on the original and the copy, and the property name goes into
            // the failure message.
            for (PropertyDescriptor pd : Introspector.getBeanInfo(command.getClass(), Object.class).getPropertyDescriptors()) {
                assertEquals(marshaled + " " + pd.getName(), pd.getReadMethod().invoke(command), pd.getReadMethod().invoke(copy));
            }
        }
    }

    @Test
    public void unknownCommandsAreNotBuilt() {
        // The first input has the form class name, "?", then property=value.
        assertNull(ControlCommandUnmarshaller.unmarshalCommand("NoSuchCommand?level=DEBUG"));
        assertNull(ControlCommandUnmarshaller.unmarshalCommand("java.lang.String"));
        assertNull(ControlCommandUnmarshaller.unmarshalCommand("LogLevelChangeCommand?noSuchProperty=x"));
    }
}
