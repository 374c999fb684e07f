/*
 * Runs one life-cycle, debug or statistics operation on a single artifact of this node as a
 * cluster control command. execute fetches the local management MXBean for the artifact type
 * through CommandUtil, then calls the method matching the operation with the artifact id. The
 * type, id and operation come from the full constructor or from the setters after the empty one,
 * and all must be set before execute.
 */
package org.dalnenex.ultraesb.clustering.commands;

import org.dalnenex.ultraesb.clustering.ControlCommand;
import org.dalnenex.ultraesb.clustering.util.CommandUtil;
import org.dalnenex.ultraesb.jmx.JMXConstants;
import org.dalnenex.ultraesb.jmx.core.ArtifactManagementMXBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an operation on one artifact (endpoint, sequence or proxy service) of the node, through the
 * node's own artifact management MXBean
 */
public class ArtifactManagementCommand implements ControlCommand {

    private static final Logger logger = LoggerFactory.getLogger(ArtifactManagementCommand.class);

    public enum Operation {
        START,
        STOP,
        ENABLE_DEBUG,
        DISABLE_DEBUG,
        RESET_STATISTICS
    }

    private JMXConstants.ArtifactType type;
    private String id;
    private Operation operation;

    public ArtifactManagementCommand() {
    }

    public ArtifactManagementCommand(JMXConstants.ArtifactType type, String id, Operation operation) {
        this.type = type;
        this.id = id;
        this.operation = operation;
    }

    public void execute() throws Exception {
        ArtifactManagementMXBean management = CommandUtil.getArtifactManagementMXBeanLocalProxy(type);
        // With no management bean for the type there is nothing to run the operation on, so
        // execute stops here instead of calling a null proxy.
        if (management == null) {
            throw new IllegalStateException("No management found for the artifact type " + type);
        }
        logger.info("Executing {} on the {} {}", operation, type, id);
        // A null operation makes this switch throw a NullPointerException; each constant calls the
        // MXBean method of the same meaning with only the id.
        switch (operation) {
            case START:
                management.start(id);
                break;
            case STOP:
                management.stop(id);
                break;
            case ENABLE_DEBUG:
                management.enableDebug(id);
                break;
            case DISABLE_DEBUG:
                management.disableDebug(id);
                break;
            case RESET_STATISTICS:
                management.resetStatistics(id);
                break;
        }
    }

    public JMXConstants.ArtifactType getType() {
        return type;
    }

    public void setType(JMXConstants.ArtifactType type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Operation getOperation() {
        return operation;
    }

    public void setOperation(Operation operation) {
        this.operation = operation;
    }
}
