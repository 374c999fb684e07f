package org.dalnenex.ultraesb.clustering.util;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZooKeeperUtil {
    private static final Logger logger = LoggerFactory.getLogger(ZooKeeperUtil.class);

    /**
     * Creates a node with the given {@code znodePath} if it does not exist
     *
     * @param zk
     *          The ZooKeeper instance
     * @param znodePath
     *          The path of the ZooKeeper node
     * @throws KeeperException
     * @throws InterruptedException
     */
    public static void createIfNotExists(ZooKeeper zk, String znodePath) throws KeeperException, InterruptedException {
        // The check and the create are separate calls, so another client can create the node in
        // between; the catch below absorbs that.
        Stat stat = zk.exists(znodePath, false);
        if (stat == null) {
            try {
                logger.debug("Creating the znode at path {}", znodePath);
                // The node is created empty, with open ACLs, and persistent so it outlives this
                // session.
                zk.create(znodePath, new byte[0] , ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException e) {
                // it is possible that, while doing an exists check and creating the node wasn't successful
                // the node got created from another ZooKeeper client ( a different instance ) concurrently
                if (!KeeperException.Code.NODEEXISTS.equals(e.code())) {
                    // Only NODEEXISTS is tolerated; every other failure reaches the caller.
                    throw e;
                } else {
                    logger.warn("Tried to create the znode at path {} while it already exists", znodePath);
                }
            }
        } else {
            logger.debug("Znode at path {} already exists", znodePath);
        }
    }

    /**
     * Gets the data if the specified node exists and or {@code null} if the node does not exist
     * <p/>
     * This method is used to read data, where you don't know
     * whether the node exists or not.
     *
     * @param zk
     *          The ZooKeeper instance
     * @param znodePath
     *          The path of the ZooKeeper node
     * @throws KeeperException
     * @throws InterruptedException
     */
    public static String getIfExists(ZooKeeper zk, String znodePath) throws InterruptedException, KeeperException {
        String data = null;
        // If the node is deleted between these two calls, getData throws NoNodeException instead
        // of this method returning null.
        if (zk.exists(znodePath, false) != null) {
            // Bytes are decoded with the platform default charset.
            data = new String(zk.getData(znodePath, false, new Stat()));
        }
        return data;
    }

    /**
     * Generates a command suffix for the ZK znode path from the given version number of the command.
     * <p/>
     * Suffix is generated as 0000000008, for version 8
     *
     * @param version
     *            the version of the command to generate the suffix
     * @return the command suffix generated
     */
    public static String generateCommandSuffix(int version) {
        // Left-pads to ten digits, so 12345 gives 0000012345. A 10-digit int gets no padding, and
        // -1 gives 00000000-1.
        String commandVersion = String.valueOf(version);
        StringBuilder commandSuffix = new StringBuilder(10);
        for(int i = commandVersion.length(); i < 10; i++) {
            commandSuffix.append("0");
        }
        commandSuffix.append(commandVersion);
        return commandSuffix.toString();
    }

    /**
     * Move ZooKeeper node to the given path
     * <p/>
     * This method will recursively go through each ZNode path and move it one by one to the new path, deleting
     * the original node afterwards
     *
     * @param zk
     *            the ZooKeeper instance
     * @param movingNodePath
     *            the path of the ZNode moving
     * @param moveToPath
     *            the path of the ZNode will be moving to
     * @return the Stat of the moved ZNode if the operation is success, or null if the ZNode doesn't exist
     * @throws InterruptedException
     * @throws KeeperException
     */
    public static Stat moveNode(ZooKeeper zk, String movingNodePath, String moveToPath) throws InterruptedException, KeeperException {
        if (zk.exists(movingNodePath, false) != null) {
            logger.debug("Moving the ZNode at path {} into {}", movingNodePath, moveToPath);
            Stat stat = new Stat();
            // For /a/b/c the copy is created as moveToPath/c.
            String movingNodeName = movingNodePath.substring(movingNodePath.lastIndexOf("/") + 1);
            // The copy must exist before the children are moved, since they are created beneath
            // it. Create mode is always persistent with open ACLs, whatever the source had.
            String movedNodePath = zk.create(moveToPath + "/" + movingNodeName, zk.getData(movingNodePath, false, stat), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            // Children move depth-first, each under the new copy.
            for (String childName : zk.getChildren(movingNodePath, false)) {
                moveNode(zk, movingNodePath +"/" + childName, movedNodePath);
            }

            // Delete runs only after the children are gone, because ZooKeeper refuses to delete a
            // node that still has children. The version read with the data makes the delete fail
            // if the source changed during the move, leaving the copy in place.
            zk.delete(movingNodePath, stat.getVersion());
            return stat;
        }
        // In the recursive calls this null is ignored by the parent.
        logger.error("Moving ZNode path ({}) doesn't exists!", movingNodePath);
        return null;
    }

}
