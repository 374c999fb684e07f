package org.dalnenex.ultraesb.clustering.lock;

import org.apache.zookeeper.KeeperException;

/**
 * One ZooKeeper action run through execute, which reports whether it succeeded.
 */
public interface ZooKeeperOperation {
    /**
     * Executes the ZooKeeper operation
     *
     * @return whether the operation has executed successfully
     * @throws KeeperException
     * @throws InterruptedException
     */
    public boolean execute() throws KeeperException, InterruptedException;
}
