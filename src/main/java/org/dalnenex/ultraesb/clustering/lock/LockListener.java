package org.dalnenex.ultraesb.clustering.lock;

/**
 * Callbacks fired when this participant gains or gives up a lock.
 */
public interface LockListener {
    /**
     * this is the method to be called in lock acquisition.
     */
    void lockAcquired();

    /**
     * during calling this method, other participants that waiting need to gain lock ownership
     */
    void lockReleased();
}
