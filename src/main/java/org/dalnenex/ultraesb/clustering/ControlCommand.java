package org.dalnenex.ultraesb.clustering;

/**
 * Represents a command that can be executed on a node using the management console.
 *
 * Command implementations can hold parameters that would be passed when the command is executed.
 * The set of executable commands can be extended by having command implementations.
 *
 */

public interface ControlCommand {
    /**
     * Used to execute the command
     * @throws Exception is thrown if an exception occur at the executing the command
     */
    void execute() throws Exception;
}
