/*
 * Holds the shared values of the clustering code: the separators that build and parse the text
 * form of a control command, the package tried first when resolving a command class, a startup
 * timeout default, and the segment names from which ZooKeeper node paths are assembled.
 */
package org.dalnenex.ultraesb.clustering;

/**
 * Contains the constants that are used in Clustering Module
 */
public final class ClusteringConstants {

    public static final String DEFAULT_DOMAIN = "default";

    /**
     * Together these give the command text form class?name=value&name=value; for example a command
     * Foo with properties a=1 and b=x becomes Foo?a=1&b=x, and the unmarshaller splits on the
     * first '?', then on '&', then on the first '='.
     */
    public static final String COMMAND_ARGUMENT_SEPARATOR = "?";
    public static final String COMMAND_PARAMETER_SEPARATOR = "&";
    public static final String COMMAND_PARAMETER_VALUE_SEPARATOR = "=";

    /**
     * Classes in this package are written by their simple name by the marshaller, and the
     * unmarshaller tries this prefix first when reading a class name back.
     */
    public static final String COMMAND_PACKAGE_NAME = "org.dalnenex.ultraesb.clustering.commands";

    public static final long DEFAULT_CM_STARTUP_TIMEOUT = 30;

    /**
     * Constants related to the hierarchy of ZooKeeper ZNodes
     */
    public final class ZooKeeperZNodePaths {

        public static final String ROOT = "/ultraesb";

        /**
         * Node paths are built by joining segments with this separator, as NodeCommandProcessor
         * does for per-node command paths.
         */
        public static final String SEPARATOR = "/";

        public static final String NODES_PATH_NAME = "nodes";
        public static final String COMMANDS_PATH_NAME = "commands";
        public static final String LOCKS_PATH_NAME = "locks";
        public static final String ARCHIVED_COMMANDS_PATH_NAME = "archive";
        public static final String CURRENT_COMMANDS_PATH_NAME = "current";
        public static final String ACTIVE_NODES_PATH_NAME = "active";
        public static final String ACTING_AS_NODES_PATH_NAME = "actingAs";
        public static final String NODE_JMX_URL_PATH_NAME = "jmxURL";
        public static final String ALL_NODES_PATH_NAME = "all";
        public static final String NODE_SESSIONS_PATH_NAME = "sessions";
        public static final String SESSION_BEGIN_STATE_PATH_NAME = "beginState";
        public static final String SESSION_CURRENT_STATE_PATH_NAME = "currentState";
        public static final String SESSION_END_STATE_PATH_NAME = "endState";
        public static final String SESSION_FAILED_COMMANDS_PATH_NAME = "failedCommands";
        public static final String COMMAND_FAILED_PATH_NAME = "failed";
        public static final String COMMAND_SUCCESS_PATH_NAME = "success";
        public static final String ARCHIVED_COMMAND_CREATION_TIME_PATH_NAME = "creationTime";

        /**
         * Per-node command znodes are named with this prefix followed by a suffix generated from
         * the command's index.
         */
        public static final String COMMAND_PREFIX = "ControlCommand_";

        public static final String SESSION_PREFIX = "Session_";

        public static final String RETRY_SUCCESS_ZNODE_PATH = "retrySuccess";
        public static final String RETRIES_ZNODE_PATH = "retries";
        public static final String ZABBIX_AGENT_ZNODE_PATH = "zabbix";
    }

}
