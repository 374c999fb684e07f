/*
 * Hands out uniquely named message files in one directory while the cache is started, counting
 * each file it hands out, and reports the directory, state and counts as a management view.
 * setDirectory must be called before start, which creates the directory if it is absent. getFile
 * throws IllegalStateException unless start has run and stop has not been called since.
 */
package org.dalnenex.ultraesb.core;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.dalnenex.ultraesb.api.BusRuntimeException;
import org.dalnenex.ultraesb.api.ConfigurationElement;
import org.dalnenex.ultraesb.api.MessageFile;
import org.dalnenex.ultraesb.jmx.view.FileCacheView;

/**
 * A FileCache that hands out new MessageFiles in a configured directory
 */
public class SimpleFileCache extends AbstractFileCache {

    private File directory;
    /**
     * Counts the files handed out since construction; stop does not reset it.
     */
    private final AtomicLong createdFileCount = new AtomicLong();

    public MessageFile getFile() {
        if (!ConfigurationElement.State.STARTED.equals(state)) {
            throwIllegalStateException("File cache " + id + " is not started");
        }
        createdFileCount.incrementAndGet();
        // A random UUID keeps names distinct across concurrent callers without any locking.
        return new MessageFile(directory, "msg-" + UUID.randomUUID() + ".dat");
    }

    @Override
    public void start() {
        // mkdirs runs only when the directory is missing, and a path that names a regular file
        // fails both checks.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new BusRuntimeException("Cannot create the directory : " + directory + " of file cache : " + id);
        }
        state = ConfigurationElement.State.STARTED;
        logger.info("File cache : {} started in directory : {}", id, directory);
    }

    @Override
    public void stop() {
        state = ConfigurationElement.State.STOPPED;
        logger.info("File cache : {} stopped", id);
    }

    public FileCacheView toDetailedView() {
        FileCacheView view = new FileCacheView();
        view.setId(id);
        view.setState(state.toString());
        view.setDirectory(directory.getAbsolutePath());
        view.setCreatedFileCount(createdFileCount.get());
        // list() gives null when the directory is missing or unreadable, so the count falls to 0.
        // It also counts entries this cache did not create.
        String[] files = directory.list();
        view.setCurrentFileCount(files == null ? 0 : files.length);
        return view;
    }

    public void setDirectory(String directory) {
        this.directory = new File(directory);
    }
}
