/*
 * Carries a file cache's id, state, directory and two file counts as bean properties for JMX. Each
 * getter returns what its setter stored, with no checks or derived values; unset fields read as
 * null or 0.
 */
package org.dalnenex.ultraesb.jmx.view;

/**
 * The view of a FileCache, for JMX
 */
public class FileCacheView {

    private String id;
    private String state;
    private String directory;
    /**
     * The created count is a long while the current count is an int.
     */
    private long createdFileCount;
    private int currentFileCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public long getCreatedFileCount() {
        return createdFileCount;
    }

    public void setCreatedFileCount(long createdFileCount) {
        this.createdFileCount = createdFileCount;
    }

    public int getCurrentFileCount() {
        return currentFileCount;
    }

    public void setCurrentFileCount(int currentFileCount) {
        this.currentFileCount = currentFileCount;
    }
}
