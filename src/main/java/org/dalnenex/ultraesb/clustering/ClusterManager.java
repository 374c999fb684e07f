/*
 * Registers this server as a node of a ZooKeeper-backed cluster and is the single point through
 * which the clustering code reads and writes the domain's znode tree. start() first drops a stale
 * session recorded in a local file, then opens a new session and may block until the event thread,
 * in process(), builds the tree, creates this node's ephemeral markers, opens a sequential session
 * znode and arms the command processors. Published control commands become sequential znodes whose
 * success and failed children collect one child per reporting node. Each session records its
 * begin, current and end command versions and its failed and retried commands. The query methods
 * rebuild node, session and command views from that same layout for the management beans.
 */
package org.dalnenex.ultraesb.clustering;

import static org.dalnenex.ultraesb.clustering.ClusteringConstants.DEFAULT_CM_STARTUP_TIMEOUT;
import static org.dalnenex.ultraesb.clustering.ClusteringConstants.DEFAULT_DOMAIN;
import static org.dalnenex.ultraesb.clustering.ClusteringConstants.ZooKeeperZNodePaths.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.naming.OperationNotSupportedException;

import org.dalnenex.ultraesb.ServerManager;
import org.dalnenex.ultraesb.Util;
import org.dalnenex.ultraesb.api.ConfigurationElement;
import org.dalnenex.ultraesb.clustering.commands.RetryCommandCommand;
import org.dalnenex.ultraesb.clustering.mgt.ClusterArtifactManagement;
import org.dalnenex.ultraesb.clustering.mgt.ClusterManagement;
import org.dalnenex.ultraesb.clustering.mgt.ClusterNodeManagement;
import org.dalnenex.ultraesb.clustering.util.ZooKeeperUtil;
import org.dalnenex.ultraesb.core.config.AbstractConfigurationElement;
import org.dalnenex.ultraesb.jmx.JMXConstants;
import org.dalnenex.ultraesb.jmx.view.CommandView;
import org.dalnenex.ultraesb.jmx.view.ExecutionResultView;
import org.dalnenex.ultraesb.jmx.view.NodeView;
import org.dalnenex.ultraesb.jmx.view.SessionView;
import org.dalnenex.ultraesb.jmx.view.ZabbixAgentView;
import org.apache.zookeeper.AsyncCallback;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class connects to the external Zookeeper cluster and registers this node with the cluster it has connected.
 *
 * Each cluster is identified by a domain name ("default" if none is set), which acts as the root of the cluster's
 * namespace in ZooKeeper:
 * <pre>
 * /ultraesb/&lt;domain&gt;
 *     nodes
 *         all/&lt;node&gt;                     (sessions, commands, active, jmxURL, zabbix)
 *         active/&lt;node&gt;                  (ephemeral)
 *         actingAs
 *     commands
 *         current/ControlCommand_NNN      (success, failed)
 *         archive/ControlCommand_NNN      (success, failed, creationTime)
 *     locks
 * </pre>
 */
public class ClusterManager extends AbstractConfigurationElement implements Watcher {

    private static final Logger logger = LoggerFactory.getLogger(ClusterManager.class);
    /**
     * Joins znode path segments. The fields named ...Root already end with it, so a child name is
     * appended to them directly, while the ...Path fields need it added.
     */
    private static final String PATH_SEPARATOR = "/";

    /**
     * Fixed by the constructor. When false, setDomain and setNodeName ignore their values and
     * isAlive returns false without touching zk.
     */
    private boolean clusteringEnabled = false;
    private String zkConnectString;
    /**
     * In seconds. Every ZooKeeper handle is created with this value times 1000, so 30 gives a
     * 30000 ms session timeout.
     */
    private int zkSessionTimeout;

    // a domain can be set manually, if it is not set the 'default' domain is used
    private String domain;

    // a node name can be set manually, otherwise it is the server name
    private String nodeName;

    /* Specifies the maximum time of completing the cluster manager startup, the default is 30 seconds,
       0 means not to wait and a negative value means it will wait for ever */
    private long startupTimeout = DEFAULT_CM_STARTUP_TIMEOUT * 1000 * 1000000L; // in nano seconds

    /* The interval in which the session up time will be reported */
    private int upTimeReportInterval = 60; // in seconds

    /* the ZooKeeper session id and password are persisted to this file, so that a stale session left behind by an
    earlier run can be acquired and closed at the startup */
    private String zkSessionFile = "data/zk-session";

    /* zNodes of the zookeeper */
    private String domainZNodeRoot;
    private String locksZNodeRoot;

    /**
     * All of these are set by initializeZooKeeper. The Root variants carry a trailing separator so
     * a sequential prefix or a command id can be appended directly, as getCommands does with
     * currentCommandsZNodeRoot + COMMAND_PREFIX + suffix.
     */
    private String currentCommandsZNodeRoot;
    private String archivedCommandsZNodePath;
    private String currentCommandsZNodePath;
    /**
     * Current-state znode of this node's session, set by createSession. reportCurrentState writes
     * to the end-state znode instead once stop() has deleted this one.
     */
    private String currentStateZNodePath;
    /**
     * Failed-commands znode of the current session, with a trailing separator.
     * reportFailedCommands and retryCommand append a command id to it.
     */
    private String failedCommandsZNodeRoot;

    /**
     * Full path returned by the sequential create in createSession. It is written as the data of
     * each success or failed entry this node reports, so a result can be traced back to its
     * session.
     */
    private String currentSessionZNodePath;

    private String allNodesZNodePath;
    private String activeNodesZNodePath;
    private String actingAsNodesZNodePath;

    /**
     * Replaced by start() and by recreate(). Every query and report method uses whichever handle
     * is current when it runs.
     */
    private ZooKeeper zk;

    /**
     * Created in start() before the connection completes, but given command versions and
     * initialized only in initializeZooKeeper. Destroyed on Disconnected and reinitialized on the
     * next SyncConnected.
     */
    private CommandProcessor commandProcessor;

    private NodeCommandProcessor nodeCommandProcessor;

    /**
     * Optional. It is started at the end of initializeZooKeeper and serves as the watcher that
     * listenToFailover installs.
     */
    private FailoverProcessor failoverProcessor;

    /**
     * Created by createSession. stop() cancels it and then runs it one last time, so the session
     * znode's modification time marks the session end.
     */
    private SessionUpTimeReporter sessionUpTimeReporter;

    /**
     * The thread blocked in start() waiting for the startup. process() interrupts it once and then
     * clears the field.
     */
    private Thread mainThread = null;

    // this is used to interrupt the recreation thread on successful re-creation
    private Thread recreationThread = null;

    /**
     * The node name starts as the server name. setNodeName may replace it only while that name is
     * still the string localhost.
     */
    public ClusterManager(boolean clusteringEnabled) {
        this.clusteringEnabled = clusteringEnabled;
        nodeName = ServerManager.getInstance().getServerName();
    }

    /**
     * Initialize the connection to ZooKeeper and set all the required internal values.
     */
    @Override
    public void start() {
        logger.info("Asynchronous starting signal received by the cluster manager");
        // A start while already starting or started, or during a stop, is ignored with a warning,
        // so no second ZooKeeper session is opened.
        if (ConfigurationElement.State.STARTED.equals(state) || ConfigurationElement.State.STARTING.equals(state)) {
            logger.warn("Failed to start, Cluster manager was running or is being started");
            return;
        } else if (ConfigurationElement.State.STOPPING.equals(state)) {
            logger.warn("Failed to start, Cluster manager is in the middle of completing a stop");
            return;
        }

        setState(ConfigurationElement.State.STARTING);

        // process() writes this file on every connection and stop() deletes it. Finding it here
        // means the previous run ended without a clean stop, and that run's session may still hold
        // this node's ephemeral znodes.
        File sessionFile = new File(zkSessionFile);

        StaleSessionHandler staleSessionHandler = new StaleSessionHandler();
        if (sessionFile.exists()) {

            logger.info("Stale session file found. Trying to acquire the stale session to drop it");
            
            try {
                int count = 0;
                // The file holds the decimal session id, a form feed, then the raw password bytes,
                // and at most 100 bytes are read. For a file with 12345, a form feed, then the
                // password, index is 5: the id is parsed from bytes 0 to 4 and the password is
                // bytes 6 to count minus 1.
                byte[] buff = new byte[100];

                FileInputStream in = new FileInputStream(sessionFile);
                count = in.read(buff);
                in.close();

                int index = -1;
                for (int i = 0; i < count; i++) {
                    if (buff[i] == (byte) '\f') {
                        index = i;
                        break; // the password after the id may hold a form feed too
                    }
                }

                // index > 0 requires at least one id byte before the separator. For an empty file
                // read returns -1, the loop never runs and index stays -1, so only the warning is
                // logged.
                if (index > 0) {
                    long previousSessionId = Long.parseLong(new String(Arrays.copyOf(buff, index)));
                    byte[] previousSessionPassword = Arrays.copyOfRange(buff, index + 1, count);

                    logger.debug("Trying to acquire the stale ZooKeeper session with session id : 0x{}", Long.toHexString(previousSessionId));
                    // Reattaching with the old id and password lets the handler either close that
                    // session explicitly or learn that it has expired. Either outcome counts the
                    // latch down.
                    staleSessionHandler.setStaleSession(new ZooKeeper(zkConnectString, zkSessionTimeout * 1000, staleSessionHandler,
                                                                      previousSessionId, previousSessionPassword));
                    // wait up to 5 seconds for the stale session to be closed or reported as expired
                    logger.info("Waiting for the stale session to be terminated");
                    // The wait is bounded. If neither a close nor an expiry arrives within 5
                    // seconds, startup continues anyway.
                    staleSessionHandler.getLatch().await(5, TimeUnit.SECONDS);
                } else {
                    logger.warn("Could not read session information of the stale session from file : {}", sessionFile.getPath());
                }
                
            } catch (IOException e) {

                // Failing to read the file or to reattach the old session is treated as that
                // session having already expired.
                logger.warn("Unable to acquire the previous stale session, assuming it is already expired");

            }  catch (InterruptedException ignore) {
                //
            } finally {
                // The file is deleted whatever the outcome, so reclaiming a stale session is tried
                // at most once. A new file is written when the new session connects.
                if (sessionFile.delete()) {
                    logger.info("Removed the stale ZooKeeper session file");
                } else {
                    logger.warn("Stale ZooKeeper session file could not be removed");
                }
            }
        }
        
        logger.debug("Connecting to zookeeper with connection string : {} and session timeout : {}", zkConnectString, zkSessionTimeout);
        try {
            // todo : system level exception handling is required here
            zk = new ZooKeeper(zkConnectString, zkSessionTimeout * 1000, this); // all watchers will be invoked by the event thread mainly from the
                                                                                // method process() below .
            long startTime = System.nanoTime();
            // Both processors exist before initializeZooKeeper hands them their command versions,
            // and process() calls their initialize or destroy on later connection changes.
            commandProcessor = new CommandProcessor(this);
            nodeCommandProcessor = new NodeCommandProcessor(this);
            // startupTimeout is in nanoseconds. A value of 0 returns at once, leaving the state
            // STARTING until process() finishes the startup; a negative value waits without limit;
            // a positive value waits at most that long.
            if (startupTimeout == 0L) {
                // since this is instructed to be non-blocking one, just return
                return;
            }
            // Recorded so that process() can interrupt the sleeps below as soon as it has handled
            // a connection event.
            mainThread = Thread.currentThread();
            if (startupTimeout < 0L) {
                while (ConfigurationElement.State.STARTING.equals(state)) {
                    logger.info("Waiting for the cluster manager startup to be completed ...");
                    try {
                        // this doesn't really mean to sleep for that much time, but the sleeping will be interrupted
                        // as soon as the event thread switches the state from STARTING to STARTED
                        Thread.sleep(Long.MAX_VALUE);
                    } catch (InterruptedException ignore) {
                    }
                }
            } else {
                while (ConfigurationElement.State.STARTING.equals(state)) {
                    // Remaining wait is the timeout minus the elapsed time. A 30 s timeout after
                    // 12.5 s leaves 17.5e9 ns, logged as 17 seconds by integer division, and the
                    // state is rechecked at least once a second.
                    long waitingMore = startupTimeout - (System.nanoTime() - startTime);
                    if (waitingMore > 0L) {
                        logger.info("Waiting maximum {} seconds for the cluster manager to start", waitingMore / (1000 * 1000000L));
                        try {
                            Thread.sleep(1000 /*millis*/);
                        } catch (InterruptedException ignore) { }
                    } else {
                        String message = "The cluster manager startup failed, due to startup timeout of : " + (startupTimeout / (1000 * 1000000L)) + " seconds has been exceeded";
                        logger.error(message);
                        // The exception reaches the caller of start(). The state is not changed
                        // here.
                        throw new ClusteringException(message);
                    }
                }
            }
        } catch (IOException e) {
            // A failure to create the handle is only logged, and the state stays STARTING.
            logger.error("Couldn't start the cluster manager. Error in connecting to the zookeeper with connection string : " +
                    zkConnectString + " and session timeout value : " + zkSessionTimeout, e);
        }
    }

    /**
     * Closing the connection to ZooKeeper
     */
    @Override
    public void stop() {
        // A stop while already stopped or stopping is ignored.
        if (ConfigurationElement.State.STOPPED.equals(state) || ConfigurationElement.State.STOPPING.equals(state)) {
            logger.warn("Failed to stop, Cluster manager was not running or is being stopped");
            return;
        }
        setState(ConfigurationElement.State.STOPPING);

        logger.info("Shutting down the cluster manager..");
        try {
            Stat stat = new Stat();
            try {
                // delete the node's znode under the nodes/active directory
                zk.getData(activeNodesZNodePath + PATH_SEPARATOR + nodeName, false, stat);
                zk.delete(activeNodesZNodePath + PATH_SEPARATOR + nodeName, stat.getVersion());

                // move the current command state of the session to its end state
                byte[] endState = zk.getData(currentSessionZNodePath + PATH_SEPARATOR + SESSION_CURRENT_STATE_PATH_NAME, false, stat);
                // The last reported command version is copied into the end-state znode before the
                // current-state znode is deleted, so getSessionView finds a final state either
                // way. The delete reuses stat, which the read just above refreshed for the
                // current-state znode.
                zk.create(currentSessionZNodePath + PATH_SEPARATOR + SESSION_END_STATE_PATH_NAME, endState, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);

                zk.delete(currentSessionZNodePath + PATH_SEPARATOR + SESSION_CURRENT_STATE_PATH_NAME, stat.getVersion());
            } finally {
                // the session is closed even when its znodes are already gone, e.g. after the session expired
                sessionUpTimeReporter.cancel();
                // Running the reporter once more rewrites the session znode, so its modification
                // time, shown as the session end time, is the moment of shutdown.
                sessionUpTimeReporter.run();

                // Closing the handle ends the session. ZooKeeper then removes the remaining
                // ephemeral znodes, such as the JMX URL, the Zabbix agent entry and the node's own
                // active marker.
                zk.close();
            }
            logger.info("Closed the connection to the zookeeper : {}", zk.toString());
            // Removing the file after a clean close keeps the next start from trying to reclaim a
            // session that no longer exists.
            if (new File(zkSessionFile).delete()) {
                logger.debug("Removed the ZooKeeper session file {}", zkSessionFile);
            } else {
                logger.warn("ZooKeeper session file at path {} could not be removed", zkSessionFile);
            }
        } catch (InterruptedException e) {
            logger.error("Error in closing the zookeeper connection to : " + zk.toString(), e);
        } catch (KeeperException e) {
            logger.error("Error in closing the zookeeper connection to : " + zk.toString(), e);
        }
        // These names must match the ones process() registers after a successful startup.
        Util.unregisterMBean("org.dalnenex.ultraesb:Type=ClusterManagement,Name=Cluster");
        Util.unregisterMBean("org.dalnenex.ultraesb:Type=ClusterManagement,Name=ServerManager");
        Util.unregisterMBean("org.dalnenex.ultraesb:Type=ClusterManagement,Name=Endpoints");
        Util.unregisterMBean("org.dalnenex.ultraesb:Type=ClusterManagement,Name=Sequences");
        Util.unregisterMBean("org.dalnenex.ultraesb:Type=ClusterManagement,Name=ProxyServices");

        setState(ConfigurationElement.State.STOPPED);
    }

    /**
     * Opens a fresh ZooKeeper session on the calling thread and blocks until RecreationHandler
     * interrupts it on SyncConnected. Events of the new handle go to RecreationHandler rather than
     * process(), so this method only swaps the handle; the paths and processors keep their current
     * values. If the constructor throws an IOException, zk keeps pointing at the previous handle.
     */
    public void recreate() {
        try {
            recreationThread = Thread.currentThread();
            zk = new ZooKeeper(zkConnectString, zkSessionTimeout * 1000, new RecreationHandler());
            try {
                Thread.sleep(Long.MAX_VALUE); // wait for the completion of zookeeper re-creation successfully
            } catch (InterruptedException ignore) {
                // expected, the recreation handler interrupts this thread once connected
            }
        } catch (IOException e) {
            logger.error("Failed to recreate the ZooKeeper session", e);
        }
    }

    /**
     * It is not really required to do any initialization by this Watcher, just interrupt the re-creation flow if
     * successfully connected to the ZooKeeper
     */
    private class RecreationHandler implements Watcher {
        /**
         * Only a SyncConnected connection event wakes the recreating thread. Every other event is
         * ignored.
         */
        public void process(WatchedEvent watchedEvent) {
            if (watchedEvent.getType().equals(Event.EventType.None) &&
                Event.KeeperState.SyncConnected.equals(watchedEvent.getState())) {
                if (recreationThread != null) {
                    recreationThread.interrupt();
                }
            }
        }
    }
    
    public boolean isClusteringEnabled() {
        return clusteringEnabled;
    }

    // todo : may need synchronization here, 
    public boolean isAlive() {
        // The && keeps zk untouched when clustering is disabled. Otherwise the result is what
        // ZooKeeper.States.isAlive reports for the handle's current state.
        return isClusteringEnabled() && zk.getState().isAlive();
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Exposes the raw ZooKeeper handle as an Object. It is the handle current at call time, which
     * recreate() can replace.
     */
    public Object getClusteringProvider() {
        return zk;
    }

    public String getDomainZNodeRoot() {
        return domainZNodeRoot;
    }

    /**
     * Ends with the separator, so callers append a lock name directly.
     */
    public String getLocksZNodeRoot() {
        return locksZNodeRoot;
    }
    
    /**
     * Runs on the ZooKeeper event thread for every event delivered to the main handle. Any
     * exception is logged, and the finally block still wakes a waiting start().
     */
    public void process(WatchedEvent watchedEvent) {

        try {
            // todo : system level exception handling is required here
            logger.debug("Event notified to the cluster manager : {}", watchedEvent.toString());

            if (watchedEvent.getType().equals(Event.EventType.None) &&
                Event.KeeperState.SyncConnected.equals(watchedEvent.getState())) {
                logger.info("Zookeeper connection established {}", zk.toString());
                
                // Every SyncConnected rewrites the session file with the current session's id and
                // password in the format start() parses: decimal id, a form feed, then the
                // password. Missing parent directories are created first, since the path may be
                // relative to the working directory.
                new File(zkSessionFile).getAbsoluteFile().getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(zkSessionFile);
                logger.debug("Persisting the ZooKeeper session with id 0x{}", Long.toHexString(zk.getSessionId()));
                out.write(Long.toString(zk.getSessionId()).getBytes());
                out.write('\f'); // form feed character, used to separate session id and session password
                out.write(zk.getSessionPasswd());
                out.flush();
                out.close();

                // re-initialize the command processors when connected again after the startup
                if (state != ConfigurationElement.State.STARTING) {
                    commandProcessor.initialize();
                    nodeCommandProcessor.initialize();
                    logger.info("Re-initialized the global and node command processors with the new Zookeeper connection");
                    return;
                }

                try {
                    // The MBeans are registered and the state becomes STARTED only after the tree
                    // is built. A KeeperException or an interrupt leaves the state STARTING, so a
                    // waiting start() keeps waiting or times out.
                    initializeZooKeeper();

                    Util.registerMBean(new ClusterManagement(this),
                                       "org.dalnenex.ultraesb:Type=ClusterManagement,Name=Cluster");

                    Util.registerMBean(new ClusterNodeManagement(this),
                                       "org.dalnenex.ultraesb:Type=ClusterManagement,Name=ServerManager");

                    Util.registerMBean(new ClusterArtifactManagement(this, JMXConstants.ArtifactType.ENDPOINT),
                                       "org.dalnenex.ultraesb:Type=ClusterManagement,Name=Endpoints");

                    Util.registerMBean(new ClusterArtifactManagement(this, JMXConstants.ArtifactType.SEQUENCE),
                                       "org.dalnenex.ultraesb:Type=ClusterManagement,Name=Sequences");

                    Util.registerMBean(new ClusterArtifactManagement(this, JMXConstants.ArtifactType.PROXY_SERVICE),
                                       "org.dalnenex.ultraesb:Type=ClusterManagement,Name=ProxyServices");

                    setState(ConfigurationElement.State.STARTED);
                    logger.info("Cluster manager has been successfully started");
                } catch (InterruptedException e) {
                    logger.error("Zookeeper initial preparation failed", e);
                } catch (KeeperException e) {
                    logger.error("Zookeeper initial preparation failed", e);
                }

            } else if (watchedEvent.getType().equals(Event.EventType.None) &&
                    Event.KeeperState.Disconnected.equals(watchedEvent.getState())) {
                logger.warn("Connection to Zookeeper has been lost, destroying global and node command processors");
                commandProcessor.destroy();
                nodeCommandProcessor.destroy();
            }
        } catch (Exception e) {
            logger.warn("Error while processing the event {}", watchedEvent, e);
        } finally {
            // The interrupt wakes start() so it rechecks the state. Clearing the field means only
            // the first handled event interrupts that thread.
            if (mainThread != null) {
                mainThread.interrupt();
                mainThread = null;
            }
        }
    }

    /**
     * Lists the children of the current-commands znode, which also arms commandProcessor as the
     * child watcher. ZooKeeper watches fire only once, so calling this method again is how the
     * watch is re-armed. Example: 7 commands created and 3 archived give cversion 10 and 4
     * children, which the method rewrites to 7.
     */
    public Stat getCommandsStatAndRegisterWatch() throws InterruptedException, KeeperException {
        Stat stat = new Stat();
        zk.getChildren(currentCommandsZNodePath, commandProcessor, stat);
        // commands are numbered by the creations under the znode, while the cversion also counts the
        // deletions of archived commands: creations = (cversion + children) / 2
        stat.setCversion((stat.getCversion() + stat.getNumChildren()) / 2);
        return stat;
    }

    /**
     * Serializes the command and writes it as a new sequential command with empty success and
     * failed children. Only the generated znode name is returned, not the full path. Any
     * marshalling or ZooKeeper failure is logged and returns null.
     */
    public String publishControlCommand(ControlCommand command) {
        try {
            String path = publishCommand(ControlCommandMarshaller.marshalCommand(command));
            if (path == null) {
                return null;
            }
            logger.info("{} has been successfully published to Zookeeper with znode : {}",
                        command.getClass().getSimpleName(), path);
            return path.substring(path.lastIndexOf(PATH_SEPARATOR) + 1); // just the znode name is returned

        } catch (OperationNotSupportedException e) {
            logger.error("Couldn't publish the command. Serialization failed", e);
            return null;
        } catch (InterruptedException e) {
            logger.error("Error in publishing the " + command.getClass().getSimpleName(), e);
            return null;
        } catch (KeeperException e) {
            logger.error("Error in publishing the " + command.getClass().getSimpleName(), e);
            return null;
        }
    }

    /**
     * Overwrites the stored command version regardless of its znode version (-1). After stop() has
     * moved the value into the end-state znode, later updates land there instead.
     */
    public void reportCurrentState(int commandState) {
        try {
            if (zk.exists(currentStateZNodePath, false) != null) {
                zk.setData(currentStateZNodePath, Integer.toString(commandState).getBytes(), -1);
            } else {
                String endStatePath = currentSessionZNodePath + PATH_SEPARATOR + SESSION_END_STATE_PATH_NAME;
                zk.setData(endStatePath, Integer.toString(commandState).getBytes(), -1);
            }
        } catch (KeeperException e) {
            logger.error("Error reporting the current state", e);
        } catch (InterruptedException e) {
            logger.error("Current state reporting got interrupted", e);
        }
    }

    /**
     * For each failed command path, stores the failure text under this session's failed-commands
     * znode, named by the command id, then adds this node's name under the command's failed znode.
     * Each entry is handled independently, so an error on one is logged and the rest continue. The
     * second step runs only if the first create succeeded.
     */
    public void reportFailedCommands(Map<String, String> failedCommands) {
        for (String commandPath  : failedCommands.keySet()) {
            try {
                String commandId = commandPath.substring(commandPath.lastIndexOf(PATH_SEPARATOR) + 1);

                zk.create(failedCommandsZNodeRoot + commandId, failedCommands.get(commandPath).getBytes(),
                          ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);

                String failedPath = commandPath + PATH_SEPARATOR + COMMAND_FAILED_PATH_NAME; // commandNodepath/failed
                CommandStatusReporter reporter = new CommandStatusReporter(failedPath);
                // exists both checks the znode and sets the watch. If the status znode is already
                // there it is reported now; otherwise the reporter's NodeCreated handling reports
                // it once the znode is created.
                Stat stat = zk.exists(failedPath, reporter);
                if (stat != null) {
                    reporter.report();
                }
            } catch (Exception e) {
                logger.error("Error reporting the failed commands", e);
            }
        }
    }

    /**
     * Adds this node's name under each command's success znode, either at once or when that znode
     * appears. An error on one path is logged and the loop goes on.
     */
    public void reportSuccessCommands(List<String> successCommands) {
        for (String commandPath  : successCommands) {
            try {
                String successPath = commandPath + PATH_SEPARATOR + COMMAND_SUCCESS_PATH_NAME;
                CommandStatusReporter reporter = new CommandStatusReporter(successPath);
                Stat stat = zk.exists(successPath, reporter);
                if (stat != null) {
                    reporter.report();
                }
            } catch (Exception e) {
                logger.error("Error reporting the success command executions", e);
            }
        }
    }

    /**
     * Fetches the commands whose counters run from from inclusive to to exclusive; 3 to 6 tries
     * counters 3, 4 and 5. Counters whose znode is missing, such as archived commands, are
     * skipped. The LinkedHashMap keeps ascending counter order, and an error on one counter is
     * logged without stopping the loop.
     */
    public Map<String/*path*/, String/*command*/> getCommands(int from, int to) {
        logger.debug("Trying to retrieve tha commands in between the versions from {} to {}", from, to);
        Map<String, String> commands = new LinkedHashMap<String, String>();
        for (int i = from; i < to; i++) {
            try {
                String commandPath = currentCommandsZNodeRoot + COMMAND_PREFIX + ZooKeeperUtil.generateCommandSuffix(i);
                logger.debug("Fetching a command at path : {}", commandPath);

                String command = ZooKeeperUtil.getIfExists(zk, commandPath);
                logger.debug("Command fund at path {}, is : {}", commandPath, command);
                if (command != null) {
                    commands.put(commandPath, command); // by path, as the same command may be published twice
                }
            } catch (KeeperException e) {
                logger.error("Error in getting the data from the znode", e);
            } catch (InterruptedException e) {
                logger.error("Error in getting the data from the znode", e);
            }
        }
        return commands;
    }

    /**
     * Derives every path from the domain, or DEFAULT_DOMAIN when none is set, and from the node
     * name. It then builds the tree parent before child and registers this node and its session.
     * It runs from process() during startup only.
     */
    private void initializeZooKeeper() throws InterruptedException, KeeperException {

        ///////////// Initialize ZK fields //////////////
        String domainZNodePath = ROOT + PATH_SEPARATOR + (domain != null ? domain : DEFAULT_DOMAIN);
        domainZNodeRoot = domainZNodePath + PATH_SEPARATOR;

        String nodesZNodePath = domainZNodeRoot + NODES_PATH_NAME;
        String commandsZNodePath = domainZNodeRoot + COMMANDS_PATH_NAME;
        String locksZNodePath = domainZNodeRoot + LOCKS_PATH_NAME;

        locksZNodeRoot = locksZNodePath + PATH_SEPARATOR;
        currentCommandsZNodePath = commandsZNodePath + PATH_SEPARATOR + CURRENT_COMMANDS_PATH_NAME;
        archivedCommandsZNodePath = commandsZNodePath + PATH_SEPARATOR + ARCHIVED_COMMANDS_PATH_NAME;
        currentCommandsZNodeRoot = currentCommandsZNodePath + PATH_SEPARATOR;

        allNodesZNodePath = nodesZNodePath + PATH_SEPARATOR + ALL_NODES_PATH_NAME;
        activeNodesZNodePath = nodesZNodePath + PATH_SEPARATOR + ACTIVE_NODES_PATH_NAME;
        actingAsNodesZNodePath = nodesZNodePath + PATH_SEPARATOR + ACTING_AS_NODES_PATH_NAME;

        String nodeZNodePath = allNodesZNodePath + PATH_SEPARATOR + nodeName;
        String nodeSessionsZNodePath = nodeZNodePath + PATH_SEPARATOR + NODE_SESSIONS_PATH_NAME;

        String nodeActiveEphemeralZNodePath = activeNodesZNodePath + PATH_SEPARATOR + nodeName;
        String nodeJmxUrlEphemeralZNodePath = nodeZNodePath + PATH_SEPARATOR + NODE_JMX_URL_PATH_NAME;
        String nodeZabbixAgentEphemeralZNodePath = nodeZNodePath + PATH_SEPARATOR + ZABBIX_AGENT_ZNODE_PATH;
        String nodeCommandsPath = nodeZNodePath + PATH_SEPARATOR + COMMANDS_PATH_NAME;



        ////////////// create the 0th generation nodes and node-specific nodes if not exist ///////////////
        ZooKeeperUtil.createIfNotExists(zk, ROOT);
        // Each persistent level is created before its children, because a ZooKeeper create needs
        // an existing parent. Levels that already exist are kept, so repeated startups and other
        // nodes share the same tree.
        ZooKeeperUtil.createIfNotExists(zk, domainZNodePath);
        ZooKeeperUtil.createIfNotExists(zk, commandsZNodePath);
        ZooKeeperUtil.createIfNotExists(zk, currentCommandsZNodePath); // creating the current commands ZNode
        ZooKeeperUtil.createIfNotExists(zk, archivedCommandsZNodePath); // creating the archived commands ZNode
        ZooKeeperUtil.createIfNotExists(zk, locksZNodePath);
        ZooKeeperUtil.createIfNotExists(zk, nodesZNodePath);
        ZooKeeperUtil.createIfNotExists(zk, activeNodesZNodePath);
        ZooKeeperUtil.createIfNotExists(zk, actingAsNodesZNodePath);
        ZooKeeperUtil.createIfNotExists(zk, allNodesZNodePath);
        ZooKeeperUtil.createIfNotExists(zk, nodeZNodePath);
        ZooKeeperUtil.createIfNotExists(zk, nodeSessionsZNodePath);
        ZooKeeperUtil.createIfNotExists(zk, nodeCommandsPath);

        /////////// node active ZNode ///////////
        zk.create(nodeActiveEphemeralZNodePath, nodeZNodePath.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);

        /////////// jmx url ZNode ///////////
        String jmxServiceURL = ServerManager.getInstance().getRemoteJmxServiceURL();
        // Like the node's active markers, the JMX URL znode is ephemeral and is created with a
        // plain create. That call throws a KeeperException if the same znode from an earlier,
        // unexpired session still exists, which is why start() first closes such a session.
        // getJMXServiceURLs reads this znode only for active nodes.
        if (jmxServiceURL != null) {
            zk.create(nodeJmxUrlEphemeralZNodePath, jmxServiceURL.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
        }

        /////////// zabbix agent details ZNode ///////////
        ZabbixAgentView zabbixAgent = ServerManager.getInstance().getZabbixAgentView();
        // Written only when the server reports a Zabbix agent. getZabbixAgentDetails returns its
        // toString text for each active node.
        if (zabbixAgent != null) {
            zk.create(nodeZabbixAgentEphemeralZNodePath, zabbixAgent.toString().getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
        }

        /////////// active ephemeral ZNode /////////////
        zk.create(nodeZNodePath + PATH_SEPARATOR + ACTIVE_NODES_PATH_NAME, nodeZNodePath.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);

        ////////// set the command processors //////////

        // First register the commands watcher to the commands ZNode, and then read the commands synchronously from the zookeeper
        Stat stat = getCommandsStatAndRegisterWatch();

        // The per-node processor is told its path before its watch is armed on that path just
        // below.
        nodeCommandProcessor.setCommandPath(nodeCommandsPath);

        Stat nodeCommandStat = new Stat();
        // Listing the children with nodeCommandProcessor as the watcher arms it for new per-node
        // commands. The returned cversion becomes that processor's starting version.
        zk.getChildren(nodeCommandsPath, nodeCommandProcessor, nodeCommandStat);

        // The session records the global command count at this moment as its begin state.
        // getSessionView uses it as the lower bound when listing executed commands.
        createSession(nodeSessionsZNodePath, stat.getCversion());

        // set the current command version equivalent to the current cversion of the current commands ZNode
        nodeCommandProcessor.setCommandVersion(nodeCommandStat.getCversion());
        // Both processors receive the versions captured above before initialize() is called, so
        // they count from those versions.
        commandProcessor.setCommandVersion(stat.getCversion());
        commandProcessor.initialize();
        nodeCommandProcessor.initialize();
        logger.info("Clustering command processors initialized, the command version set to : {}", stat.getCversion());

        /////////// start the failover processor ///////////
        if (failoverProcessor != null) {
            // Started last, once this node's active znodes and its session already exist.
            failoverProcessor.start(this);
        }
    }

    // watches the active znode of the acting node, returns whether that node is currently active
    public boolean listenToFailover(String actingServerName) {
        String actingNodeActiveZNodePath = activeNodesZNodePath + PATH_SEPARATOR + actingServerName;
        logger.debug("Listen for backup {} at path {}", actingServerName, actingNodeActiveZNodePath);
        try {
            // exists sets the watch whether or not the znode is present, so failoverProcessor is
            // notified both when it is created and when it is deleted. Errors are rethrown as
            // ClusteringException.
            return zk.exists(actingNodeActiveZNodePath, failoverProcessor) != null;
        } catch (KeeperException e) {
            String message = "Error in listening for the backup " + actingServerName;
            logger.error(message, e);
            throw new ClusteringException(message, e);
        } catch (InterruptedException e) {
            String message =  "Error in listening for the backup " + actingServerName;
            logger.error(message, e);
            throw new ClusteringException(message, e);
        }
    }

    /**
     * Creates a sequentially named session under the node's sessions znode, holding the start
     * time, with begin-state, current-state, failed-commands and retries children, then schedules
     * the up-time reporter. Failures are only logged, and any fields not yet reached keep their
     * previous values.
     */
    private void createSession(String nodeSessionsZNodePath, int beginState) {
        String nodeSessionZNodePath = nodeSessionsZNodePath + PATH_SEPARATOR + SESSION_PREFIX; // each session will get a unique name with a counter
        try {
            // PERSISTENT_SEQUENTIAL appends a zero-padded ten-digit counter, so session names sort
            // in creation order. getNodeView relies on this when it takes the last sorted name as
            // the current session.
            currentSessionZNodePath = zk.create(nodeSessionZNodePath, Long.toString(System.currentTimeMillis()).getBytes(),
                                                ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT_SEQUENTIAL);

            logger.debug("Node session created at path {}", currentSessionZNodePath);

            zk.create(currentSessionZNodePath + PATH_SEPARATOR + SESSION_BEGIN_STATE_PATH_NAME, Integer.toString(beginState).getBytes(),
                      ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            // The begin and current states start out equal. reportCurrentState then overwrites
            // only the current state.
            currentStateZNodePath = zk.create(currentSessionZNodePath + PATH_SEPARATOR + SESSION_CURRENT_STATE_PATH_NAME, Integer.toString(beginState).getBytes(),
                                              ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);

            String failedCommandsZNodePath = zk.create(currentSessionZNodePath + PATH_SEPARATOR + SESSION_FAILED_COMMANDS_PATH_NAME, new byte[0],
                                                       ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);

            zk.create(currentSessionZNodePath + PATH_SEPARATOR + RETRIES_ZNODE_PATH, new byte[0],
                      ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);

            failedCommandsZNodeRoot = failedCommandsZNodePath + PATH_SEPARATOR;
            
            // this timer continuously updates the current session znode to know the session aliveness
            sessionUpTimeReporter = new SessionUpTimeReporter();
            // The interval is in seconds. The default of 60 gives a first run after 60000 ms and
            // then one run every 60000 ms.
            ServerManager.getInstance().getTimer().schedule(sessionUpTimeReporter, upTimeReportInterval * 1000, upTimeReportInterval * 1000);
        } catch (KeeperException e) {
            logger.error("Error in creating the node session", e);
        } catch (InterruptedException e) {
            logger.error("Session creation interrupted", e);
        }
    }
    
    /**
     * Creates the command as a sequential znode, then its empty success and failed znodes, which
     * nodes fill with one child per node name. Watchers can see the command before its two status
     * znodes exist; CommandStatusReporter covers that case by waiting for their creation.
     */
    private String publishCommand(byte[] command) throws InterruptedException, KeeperException {
        String path = zk.create(currentCommandsZNodeRoot + COMMAND_PREFIX, command,
                      ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT_SEQUENTIAL);
        zk.create(path + PATH_SEPARATOR + COMMAND_SUCCESS_PATH_NAME, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        zk.create(path + PATH_SEPARATOR + COMMAND_FAILED_PATH_NAME, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        return path;
    }

    /**
     * Periodically writes the current time into the current session znode, so that the last modified time of the
     * session znode reflects the up time of the session.
     */
    private class SessionUpTimeReporter extends TimerTask {

        /**
         * Expected version of the session znode for the conditional setData. A value of 0 means
         * the version must be read first.
         */
        private int version;
        
        @Override
        public void run() {
            logger.debug("Reporting the session up time into the ZooKeeper");
            try {
                if (version == 0) {
                    Stat stat = new Stat();
                    zk.getData(currentSessionZNodePath, false, stat);
                    version = stat.getVersion();
                }
                // setData succeeds only if the znode is still at the expected version, and returns
                // the new version, so 4 becomes 5. A mismatch or a missing znode throws and resets
                // the version, so the next run reads it again.
                version = zk.setData(currentSessionZNodePath, Long.toString(System.currentTimeMillis()).getBytes(), version).getVersion();
            } catch (KeeperException e) {
                logger.warn("The session up time could not be reported due to {}", e.getMessage());
                version = 0; // re-initialize
            } catch (InterruptedException e) {
                logger.warn("The session up time could not be reported due to {}", e.getMessage());
                // ignore it
            }
        }
    }

    /**
     * Reports the execution status of a command by this node, under the success or failed znode of the command
     */
    public class CommandStatusReporter implements Watcher, AsyncCallback.StringCallback {

        private String commandStatusPath;

        public CommandStatusReporter(String commandStatusPath) {
            this.commandStatusPath = commandStatusPath;
        }

        /**
         * Reacts only to the creation of its own status znode. Any other event on that path is
         * ignored.
         */
        public void process(WatchedEvent watchedEvent) {
            if (Event.EventType.NodeCreated.equals(watchedEvent.getType()) && watchedEvent.getPath().equals(commandStatusPath)) {
                report();
            }
        }
        
        /**
         * Asynchronously creates a child named after this node, whose data is the current session
         * path. getCommandView later splits that data to show the session id. processResult only
         * logs, whatever the result code.
         */
        public void report() {
            zk.create(commandStatusPath + PATH_SEPARATOR + nodeName, currentSessionZNodePath.getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE,
                      CreateMode.PERSISTENT, this, null);
        }

        public void processResult(int rc, String path, Object ctx, String name) {
            logger.debug("Reported the command status to {}", path);
        }
    }

    /**
     * Closes the earlier session reattached at startup. The ZooKeeper constructor may deliver
     * SyncConnected before setStaleSession has stored the handle, so the monitor and the
     * closeOnSet flag let the close run from whichever of the two happens second. The latch counts
     * down on a close or on Expired, which releases start().
     */
    private class StaleSessionHandler implements Watcher {

        ZooKeeper staleSession = null;
        boolean closeOnSet;
        /**
         * Holds a single count. The first close or expiry releases the waiting start(), and later
         * countDowns have no effect.
         */
        CountDownLatch latch = new CountDownLatch(1);

        public void process(WatchedEvent watchedEvent) {

            logger.debug("Event received by the stale session handler : {}", watchedEvent.toString());

            if (watchedEvent.getType().equals(Event.EventType.None)) {
                switch (watchedEvent.getState()) {
                    case SyncConnected:
                        synchronized (this) {
                            if (staleSession != null) {
                                closeSession();
                            } else {
                                closeOnSet = true;
                            }
                        }

                        break;
                    case Expired:

                        logger.info("Stale session already expired, safe to connect to ZooKeeper with a new session");
                        this.latch.countDown();
                        break;
                    default:
                        break;
                }
            }
        }
        
        public void setStaleSession(ZooKeeper staleSession) {
            synchronized (this) {
                this.staleSession = staleSession;
                if (closeOnSet) {
                    closeSession();
                }
            }
        }

        public CountDownLatch getLatch() { return this.latch; }

        void closeSession() {
            logger.info("Closing the stale session with session id : 0x{}", Long.toHexString(staleSession.getSessionId()));
            try {
                staleSession.close();
            } catch (InterruptedException e) {
                logger.warn("Error in closing the stale session, " + e.getMessage());
            } finally {
                // release the startup thread waiting for the stale session to be terminated
                this.latch.countDown();
            }
        }
    }

    /**
     * Lists the active or the all-nodes znode and builds a non-detailed view for each node name. A
     * listing error is logged and returns the list collected so far, which is empty.
     */
    public List<NodeView> getNodes(boolean activeOnly) {
        List<NodeView> nodeViews = new ArrayList<NodeView>();
        try {
            List<String> children = zk.getChildren(activeOnly ? activeNodesZNodePath : allNodesZNodePath, false);
            for (String child : children) {
                nodeViews.add(getNodeView(child, false));
            }
           
        } catch (KeeperException e) {
            logger.error("Error in getting the active nodes", e);
        } catch (InterruptedException e) {
            logger.error("Error in getting the active nodes", e);
        }
        return nodeViews;
    }

    /**
     * Counts the children of the active-nodes znode. It returns 0 when the listing fails.
     */
    public int getActiveNodeCount() {
        try {
            return zk.getChildren(activeNodesZNodePath, false).size();
        } catch (KeeperException e) {
            logger.error("Error in getting the active nodes", e);
        } catch (InterruptedException e) {
            logger.error("Error in getting the active nodes", e);
        }
        return 0;
    }
    
    /**
     * A node counts as active when the active child under its own znode exists, which lasts only
     * while its session does. Detailed views also list every session of the node. Errors are
     * logged and return the view as filled so far.
     */
    public NodeView getNodeView(String nodeId, boolean detailed) {
        NodeView view = new NodeView();
        try {
            view.setNodeName(nodeId);
            view.setDomain(domain);
            String nodePath = allNodesZNodePath + PATH_SEPARATOR + nodeId;
            String sessionsPath = nodePath + PATH_SEPARATOR + NODE_SESSIONS_PATH_NAME;
            List<String> sessions = null;

            // check if the node is currently active
            if (zk.getChildren(nodePath, false).contains(ACTIVE_NODES_PATH_NAME)) {
                // The newest session is the last name after sorting, since sequential counters are
                // zero-padded. It is marked alive without any further check.
                view.setActive(true);
                // get the latest available session details of the node
                sessions = zk.getChildren(sessionsPath, false);
                Collections.sort(sessions);
                String currentSessionPath = sessionsPath + PATH_SEPARATOR + sessions.get(sessions.size() - 1);
                SessionView currentSessionView = getSessionView(currentSessionPath, false);
                currentSessionView.setAlive(true);
                view.setCurrentSession(currentSessionView);
            } else {
                view.setActive(false);
            }
            
            if (detailed) {
                // Sessions are listed at most once, reusing the list from the active branch when
                // present. The current session's view is reused rather than rebuilt.
                if (sessions == null) {
                    sessions = zk.getChildren(sessionsPath, false);
                }
                List<SessionView> sessionViews = new ArrayList<SessionView>(sessions.size());
                for (String sessionID : sessions) {
                    String sessionPath = sessionsPath + PATH_SEPARATOR + sessionID;
                    if (view.isActive() && sessionID.equals(view.getCurrentSession().getSessionId())) {
                        sessionViews.add(view.getCurrentSession());
                    } else {
                        sessionViews.add(getSessionView(sessionPath, false));
                    }
                }
                view.setSessionViews(sessionViews);
            }
        } catch (KeeperException e) {
            logger.error("Error in getting the node details of node : " + nodeId, e);
        } catch (InterruptedException e) {
            logger.error("Error in getting the node details of node : " + nodeId, e);
        }
        return view;
    }

    /**
     * Builds the detailed view of one session from a node name and a session znode name.
     */
    public SessionView getSessionView(String nodeId, String sessionId) {
        return getSessionView(allNodesZNodePath + PATH_SEPARATOR + nodeId + PATH_SEPARATOR + NODE_SESSIONS_PATH_NAME + PATH_SEPARATOR + sessionId, true);
    }

    /**
     * Builds a non-detailed view of every current or every archived command. An error is logged
     * and returns those built so far.
     */
    public List<CommandView> getCommandViews(boolean archived) {
        List<CommandView> commandViews = new ArrayList<CommandView>();
        String commandsPath = archived ? archivedCommandsZNodePath : currentCommandsZNodePath;

        try {
            for (String commandId : zk.getChildren(commandsPath, false)) {
                commandViews.add(getCommandView(commandId, commandsPath, false));
            }
        } catch (KeeperException e) {
            logger.error("Error in retrieving the commands", e);
        } catch (InterruptedException e) {
            logger.error("Error in retrieving the commands", e);
        }
        return commandViews;
    }

    /**
     * Looks in the current commands first and otherwise assumes the archive. Errors give null.
     */
    public CommandView getCommandView(String commandId, boolean detailed) {
        try {
            return getCommandView(commandId, zk.exists(currentCommandsZNodePath + PATH_SEPARATOR + commandId, false) != null
                                        ? currentCommandsZNodePath : archivedCommandsZNodePath, detailed);
        } catch (KeeperException e) {
            logger.error("Error in retrieving the command with id : " + commandId, e);
        } catch (InterruptedException e) {
            logger.error("Error in retrieving the command with id : " + commandId, e);
        }
        return null;
    }

    /**
     * The session znode's ctime is the start time and its mtime the end time: createSession writes
     * it and the up-time reporter rewrites it, so the end time is the last report. The path must
     * end in node, sessions, id: for a/b/n1/sessions/S the id is S and the node name is n1, the
     * third segment from the end.
     */
    private SessionView getSessionView(String sessionPath, boolean detailed) {
        SessionView sessionView = new SessionView();
        try {
            Stat sessionStat = new Stat();
            zk.getData(sessionPath, false, sessionStat);

            String[] pathArray = sessionPath.split(PATH_SEPARATOR);
            sessionView.setSessionId(pathArray[pathArray.length - 1]);
            sessionView.setNodeName(pathArray[pathArray.length - 3]);
            sessionView.setStartTime(new Date(sessionStat.getCtime()));
            sessionView.setEndTime(new Date(sessionStat.getMtime()));
            sessionView.setBeginCommandState(Integer.valueOf(new String(zk.getData(sessionPath + PATH_SEPARATOR + SESSION_BEGIN_STATE_PATH_NAME, false, new Stat()))));

            String currentStatePath = sessionPath + PATH_SEPARATOR + SESSION_CURRENT_STATE_PATH_NAME;
            String endStatePath = sessionPath + PATH_SEPARATOR + SESSION_END_STATE_PATH_NAME;
            // A stopped session has the end state copied by stop(). A running session has only its
            // current state.
            if (zk.exists(endStatePath, false) != null) {
                sessionView.setFinalCommandState(Integer.valueOf(new String(zk.getData(endStatePath, false, new Stat()))));
            } else {
                sessionView.setFinalCommandState(Integer.valueOf(new String(zk.getData(currentStatePath, false, new Stat()))));

                // a session without an end state is alive only if it is the latest session of an active node
                if (detailed && zk.exists(activeNodesZNodePath + PATH_SEPARATOR + sessionView.getNodeName(), false) != null) {
                    List<String> sessionIds = zk.getChildren(allNodesZNodePath + PATH_SEPARATOR + sessionView.getNodeName() + PATH_SEPARATOR + NODE_SESSIONS_PATH_NAME, false);
                    Collections.sort(sessionIds);
                    if (sessionIds.get(sessionIds.size() - 1).equals(sessionView.getSessionId())) {
                        sessionView.setAlive(true);
                    }
                }
            }

            List<CommandView> failedCommands = new ArrayList<CommandView>();
            String failedCommandsPath = sessionPath + PATH_SEPARATOR + SESSION_FAILED_COMMANDS_PATH_NAME;
            List<String> failedCommandIds = zk.getChildren(failedCommandsPath, false);
            for (String failedCommandId : failedCommandIds) {

                // In detailed mode each failed command is looked up in the current commands or the
                // archive to get its full results. Otherwise only its id and the failure text
                // stored under this session are returned.
                if (detailed) {
                    CommandView tempView = getCommandView(failedCommandId, false);
                    // a command already retried successfully is not to be retried again
                    if ((zk.exists(failedCommandsPath + PATH_SEPARATOR + failedCommandId + PATH_SEPARATOR + RETRY_SUCCESS_ZNODE_PATH, false)) != null) {
                        tempView.setRetry(false);
                    }
                    failedCommands.add(tempView);
                } else {
                    CommandView commandView = new CommandView();
                    commandView.setCommandId(failedCommandId);
                    commandView.setCommand(new String(zk.getData(failedCommandsPath + PATH_SEPARATOR + failedCommandId, false, new Stat())));
                    failedCommands.add(commandView);
                }
            }
            sessionView.setFailedCommands(failedCommands);


            if (detailed) {
                List<CommandView> successCommands = new ArrayList<CommandView>();
                String commandId;
                // Executed commands are the counters from the begin state inclusive to the final
                // state exclusive that are not listed as failed. With begin 5, final 8 and 6
                // failed, counters 5 and 7 are checked, and a counter found in neither place is
                // skipped. Commands retried successfully within this session come from the retries
                // znode.
                for (int i = sessionView.getBeginCommandState(); i < sessionView.getFinalCommandState(); i++) {
                    commandId = COMMAND_PREFIX + ZooKeeperUtil.generateCommandSuffix(i);
                    if (!failedCommandIds.contains(commandId)) {
                        if ((zk.exists(currentCommandsZNodeRoot + commandId, false)) != null) {
                            successCommands.add(getCommandView(commandId, currentCommandsZNodePath, false));
                        } else if (zk.exists(archivedCommandsZNodePath + PATH_SEPARATOR + commandId, false) != null) {
                            successCommands.add(getCommandView(commandId, archivedCommandsZNodePath, false));
                        }
                    }
                }

                String retriedCommands = sessionPath + PATH_SEPARATOR + RETRIES_ZNODE_PATH;
                for (String retriedCommand : zk.getChildren(retriedCommands, false)) {
                    successCommands.add(getCommandView(retriedCommand, false));
                }
                sessionView.setSuccessCommands(successCommands);
            }
        } catch (KeeperException e) {
            logger.error("Error in retrieving the session details at the session path : " + sessionPath, e);
        } catch (InterruptedException e) {
            logger.error("Error in retrieving the session details at the session path : " + sessionPath, e);
        }
        return sessionView;
    }

    /**
     * Builds one command's view from its znode under the given parent. The parent's name decides
     * whether the command counts as archived.
     */
    private CommandView getCommandView(String commandId, String commandsPath, boolean detailed) {
        CommandView view = new CommandView();
        try {
            view.setCommandId(commandId);
            view.setArchived(commandsPath.endsWith(ARCHIVED_COMMANDS_PATH_NAME));
            Stat stat = new Stat();
            String commandPath = commandsPath + PATH_SEPARATOR + commandId;
            String command = new String(zk.getData(commandPath, false, stat));
            view.setCommand(command);
            // An archived znode was created when it was moved, so its own ctime is the archiving
            // time. archiveCommand stores the original creation time in a child, which is read
            // here instead.
            if (!view.isArchived()) {
                view.setReceivedTime(stat.getCtime());
            } else {
                view.setReceivedTime(Long.valueOf(new String(zk.getData(commandPath + PATH_SEPARATOR + ARCHIVED_COMMAND_CREATION_TIME_PATH_NAME, false, new Stat()))));
            }
            List<ExecutionResultView> successResultViews = new ArrayList<ExecutionResultView>();
            List<ExecutionResultView> failedResultViews = new ArrayList<ExecutionResultView>();
            String successCommandPath = commandPath + PATH_SEPARATOR + COMMAND_SUCCESS_PATH_NAME;
            String failedCommandPath = commandPath + PATH_SEPARATOR + COMMAND_FAILED_PATH_NAME;
            // Each child name of the success znode is a reporting node. In detailed mode the
            // child's data, the reporter's session path, gives the session id as its last segment,
            // and the child's ctime gives the report time.
            for (String path : zk.getChildren(successCommandPath, false)) {
                ExecutionResultView resultView = new ExecutionResultView();
                resultView.setCommandId(commandId);
                resultView.setNodeName(path);
                resultView.setSuccess(true);
                if (detailed) {
                    Stat resultStat = new Stat();
                    String[] pathSegment = new String(zk.getData(successCommandPath + PATH_SEPARATOR + path, false, resultStat)).split(PATH_SEPARATOR);
                    resultView.setSessionId(pathSegment[pathSegment.length - 1]);
                    resultView.setReportedTime(resultStat.getCtime());
                }
                successResultViews.add(resultView);
            }
            view.setSuccessResultViews(successResultViews);

            // The failed znode is read the same way as the success znode above.
            for (String path : zk.getChildren(failedCommandPath, false)) {
                ExecutionResultView resultView = new ExecutionResultView();
                resultView.setCommandId(commandId);
                resultView.setNodeName(path);
                resultView.setSuccess(false);
                if (detailed) {
                    Stat resultStat = new Stat();
                    String[] pathSegment = new String(zk.getData(failedCommandPath + PATH_SEPARATOR + path, false, resultStat)).split(PATH_SEPARATOR);
                    resultView.setSessionId(pathSegment[pathSegment.length - 1]);
                    resultView.setReportedTime(resultStat.getCtime());
                }
                failedResultViews.add(resultView);
            }
            view.setFailedResultViews(failedResultViews);
        } catch (KeeperException e) {
            logger.error("Error in retrieving the command with command id : " + commandId, e);
        } catch (InterruptedException e) {
            logger.error("Error in retrieving the command with command id : " + commandId, e);
        }
        return view;
    }

    /**
     * Moves a current command under the archive and stores its creation time, taken from the Stat
     * that moveNode returns, in a creationTime child. Once moved, the command is no longer found
     * by getCommands, which reads only the current commands.
     */
    public void archiveCommand(String commandId) {
        try {
            Stat stat = ZooKeeperUtil.moveNode(zk, currentCommandsZNodeRoot + commandId, archivedCommandsZNodePath);
            String path = zk.create(archivedCommandsZNodePath + PATH_SEPARATOR + commandId + PATH_SEPARATOR + ARCHIVED_COMMAND_CREATION_TIME_PATH_NAME,
                                    Long.toString(stat.getCtime()).getBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            if (path != null) {
                logger.info("Successfully archived the command with id : {} into path {}", commandId, path);
            }
        } catch (InterruptedException e) {
            logger.error("Error in archiving the command with id : " + commandId, e);
        } catch (KeeperException e) {
            logger.error("Error in archiving the command with id : " + commandId, e);
        }
    }

    /**
     * Publishes a copy of an existing current command's data as a new sequential command with
     * fresh, empty success and failed znodes, and returns the new znode name. An id missing from
     * the current commands gives null.
     */
    public String republishCommand(String commandId) {
        // first confirm the existence of the command
        try {
            if (zk.exists(currentCommandsZNodeRoot + commandId, false) == null) {
                logger.error("Cannot find a command with id : {} to be republished", commandId);
                return null;
            }
            String path = publishCommand(zk.getData(currentCommandsZNodeRoot + commandId, false, new Stat()));
            if (path == null) {
                return null;
            }
            logger.info("Successfully republished the command with id {} into the path {}", commandId, path);
            return path.substring(path.lastIndexOf(PATH_SEPARATOR) + 1);
        } catch (KeeperException e) {
            logger.error("Error in republishing the command with id : " + commandId, e);
        } catch (InterruptedException e) {
            logger.error("Error in republishing the command with id : " + commandId, e);
        }
        return null;
    }

    /**
     * Retries a command that the given node reported as failed. For this node the command runs
     * locally. For another node, a retry command is written as a sequential znode under that
     * node's commands znode, and its status is polled every 100 ms up to 200 times, about 20
     * seconds; a timeout returns false. An inactive target node, or one with no failure entry,
     * leads to throwIllegalStateException.
     */
    public boolean retryCommand(String commandId, String nodeName) {
        CommandView command = getCommandView(commandId, false);
        for (ExecutionResultView result : command.getFailedResultViews()) {
            if (result.getNodeName().equals(nodeName)) {
                if (nodeName.equals(this.nodeName)) {
                    try {
                        retryCommand(command);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                } else {
                    NodeView node = getNodeView(nodeName, false);
                    if (node.isActive()) {
                        String publishPath = allNodesZNodePath + PATH_SEPARATOR + nodeName + PATH_SEPARATOR + COMMANDS_PATH_NAME;
                        RetryCommandCommand retry = new RetryCommandCommand(commandId);
                        try {
                            String path = zk.create(publishPath + PATH_SEPARATOR + COMMAND_PREFIX,
                                                    ControlCommandMarshaller.marshalCommand(retry), ZooDefs.Ids.OPEN_ACL_UNSAFE,
                                                    CreateMode.PERSISTENT_SEQUENTIAL);
                            // Each probe checks success first, so if both children exist the retry
                            // counts as successful.
                            for (int i = 0; i < 200; i++) {
                                Stat success = zk.exists(path + PATH_SEPARATOR + COMMAND_SUCCESS_PATH_NAME, false);
                                Stat failure = zk.exists(path + PATH_SEPARATOR + COMMAND_FAILED_PATH_NAME, false);
                                if (success != null) {
                                    return true;
                                }
                                if (failure != null) {
                                    return false;
                                }
                                Thread.sleep(100);
                            }
                            throw new ClusteringException("Retry command timed out");
                        } catch (Exception e) {
                            logger.error("Error in publishing the retry command", e);
                            return false;
                        }

                    } else {
                        throwIllegalStateException("Node " + nodeName + " is not active to retry the command " + commandId);
                    }
                }
            }
        }
        throwIllegalStateException("Command to be retried has not failed on the node " + nodeName);
        return false;
    }

    /**
     * Executes the unmarshalled command locally and, only if it completes, turns this node's
     * failure record into a success. If the failing session is the current one, its
     * failed-commands entry is removed. Otherwise the old session's entry gets a retrySuccess
     * marker pointing to the current session, and the current session lists the id under retries,
     * which getSessionView uses to disable retry and count the command as executed. Any exception
     * is logged and rethrown.
     */
    public void retryCommand(CommandView commandView) throws Exception {
        ControlCommand command = ControlCommandUnmarshaller.unmarshalCommand(commandView.getCommand());
        String commandFullPath = commandView.isArchived() ? archivedCommandsZNodePath + PATH_SEPARATOR + commandView.getCommandId()
                                                          : currentCommandsZNodeRoot + commandView.getCommandId();
        try {
            command.execute();
     
            List<String> commandPathList = new ArrayList<String>();
            commandPathList.add(commandFullPath);
     
            String previousFailedPath = commandFullPath + PATH_SEPARATOR + COMMAND_FAILED_PATH_NAME + PATH_SEPARATOR + nodeName;
            Stat previousFailedStat = new Stat();
            // The data of this node's failed entry is the session path that CommandStatusReporter
            // wrote when the failure was reported.
            String sessionPath = new String(zk.getData(previousFailedPath, false, previousFailedStat));
     
            if (sessionPath.equals(currentSessionZNodePath)) {
                Stat sessionFailedStat = zk.exists(failedCommandsZNodeRoot + commandView.getCommandId(), false);
                if (sessionFailedStat != null) {
                    zk.delete(failedCommandsZNodeRoot + commandView.getCommandId(), sessionFailedStat.getVersion());
                }
            } else {
                String sessionFailedPath = sessionPath + PATH_SEPARATOR + SESSION_FAILED_COMMANDS_PATH_NAME + PATH_SEPARATOR + commandView.getCommandId();
                zk.create(sessionFailedPath + PATH_SEPARATOR + RETRY_SUCCESS_ZNODE_PATH, currentSessionZNodePath.getBytes(),
                        ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                zk.create(currentSessionZNodePath + PATH_SEPARATOR + RETRIES_ZNODE_PATH + PATH_SEPARATOR + commandView.getCommandId(), new byte[0],
                        ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
            // The failed entry is deleted before the success is reported, so this node moves from
            // the command's failed list to its success list.
            zk.delete(previousFailedPath, previousFailedStat.getVersion());
            
            reportSuccessCommands(commandPathList);

     
            logger.info("Retry of the command {} was successful", commandView.getCommandId());
        } catch (Exception e) {
            logger.error("Error in re-trying the command", e);
            throw e;
        }
    }

    /**
     * Maps each active node name to its JMX URL, skipping nodes that registered none. An error is
     * logged and returns whatever was collected before it.
     */
    public Map<String, String> getJMXServiceURLs() {
        Map<String, String> jmxServiceURLs = new HashMap<String, String>();
        try {

            for (String activeNodeName : zk.getChildren(activeNodesZNodePath, false)) {
                String jmxURL = ZooKeeperUtil.getIfExists(zk, allNodesZNodePath + PATH_SEPARATOR + activeNodeName + PATH_SEPARATOR + NODE_JMX_URL_PATH_NAME);
                if (jmxURL != null) {
                    jmxServiceURLs.put(activeNodeName, jmxURL);
                }
            }
        } catch (KeeperException e) {
            logger.error("Error in retrieving the JMXServiceURLs", e);
        } catch (InterruptedException e) {
            logger.error("Error in retrieving the JMXServiceURLs", e);
        }
        return jmxServiceURLs;
    }

    /**
     * Same lookup as getJMXServiceURLs, but for the Zabbix agent details of each active node.
     */
    public Map<String, String> getZabbixAgentDetails() {
        Map<String, String> zabbixAgentDetails = new HashMap<String, String>();
        try {

            for (String activeNodeName : zk.getChildren(activeNodesZNodePath, false)) {
                String agentDetail = ZooKeeperUtil.getIfExists(zk, allNodesZNodePath + PATH_SEPARATOR + activeNodeName + PATH_SEPARATOR + ZABBIX_AGENT_ZNODE_PATH);
                if (agentDetail != null) {
                    zabbixAgentDetails.put(activeNodeName, agentDetail);
                }
            }
        } catch (KeeperException e) {
            logger.error("Error in retrieving the JMXServiceURLs", e);
        } catch (InterruptedException e) {
            logger.error("Error in retrieving the JMXServiceURLs", e);
        }
        return zabbixAgentDetails;
    }

    public void setZkConnectString(String zkConnectString) {
        this.zkConnectString = zkConnectString;
    }

    public String getZkConnectString() {
        return this.zkConnectString;
    }

    public void setZkSessionTimeout(int zkSessionTimeout) {
        this.zkSessionTimeout = zkSessionTimeout;
    }

    /**
     * Takes effect only while STOPPED, since initializeZooKeeper builds every path from the
     * domain. The domain also becomes the installation name if none has been set.
     */
    public void setDomain(String domain) {
        // this parameter matters only when the clustering is enabled
        if (!clusteringEnabled) {
            return;
        }
        if (state.equals(ConfigurationElement.State.STOPPED)) {
            this.domain = domain;
            if (ServerManager.getInstance().getInstallationName() == null) {
                ServerManager.getInstance().setInstallationName(domain);
            }
        } else {
            throwIllegalStateException("Cannot set the node name while the cluster manager is in " + state + " state");
        }
    }

    /**
     * Replaces the node name only while STOPPED and only if the current name is still the string
     * localhost. The server name and the ultra.server.name system property are then updated too,
     * so all three report the same name.
     */
    public void setNodeName(String nodeName) {
        // this parameter matters only when the clustering is enabled
        if (!clusteringEnabled) {
            return;
        }

        if (state.equals(ConfigurationElement.State.STOPPED)) {
            if ("localhost".equals(this.nodeName)) { // if the server name is set explicitly, it is used as the node name
                this.nodeName = nodeName;
                ServerManager.getInstance().setServerName(nodeName);
                System.setProperty("ultra.server.name", nodeName);
            } else {
                logger.info("Server name found to be set explicitly to {}, using it as nodeName and ignoring the nodeName configuration", this.nodeName);
            }
        } else {
            throwIllegalStateException("Cannot set the node name while the cluster manager is in " + state + " state");
        }
    }

    public String getNodeName() {
        return nodeName;
    }

    /**
     * Takes seconds and stores nanoseconds, so 30 becomes 30,000,000,000. 0 and negative values
     * keep their special meaning in start().
     */
    public void setStartupTimeout(long startupTimeout) {
        this.startupTimeout = startupTimeout * (1000 * 1000000L);   // in seconds
    }

    /**
     * In seconds. It is read when createSession schedules the reporter, so a change affects only
     * later sessions.
     */
    public void setUpTimeReportInterval(int upTimeReportInterval) {
        this.upTimeReportInterval = upTimeReportInterval;
    }

    /**
     * Must be set before startup for initializeZooKeeper to start it.
     */
    public void setFailoverProcessor(FailoverProcessor failoverProcessor) {
        this.failoverProcessor = failoverProcessor;
    }

    /**
     * A relative path resolves against the working directory. process() creates any missing parent
     * directories before writing.
     */
    public void setZkSessionFile(String zkSessionFile) {
        this.zkSessionFile = zkSessionFile;
    }
}
