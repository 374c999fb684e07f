/*
 * Carries one set of node figures for graphs: heap size and maximum heap size, live, maximum and
 * started thread counts, a load average, and maximum and open file counts. Each property is a
 * field with a getter and setter, and nothing is computed or checked here, so the caller fills
 * every figure and any left unset reads as 0.
 */
package org.dalnenex.ultraesb.jmx.view;

/**
 * The figures of the node's graphs: memory, threads, load and files
 */
public class GraphView {

    private long memHeapSize;
    private long memMaxHeapSize;
    private int liveThreadCount;
    private int maxThreadCount;
    private long startedThreadCount;
    /**
     * The load average is the only fractional figure; all others are whole counts or sizes.
     */
    private double loadAvg;
    /**
     * File counts are longs, unlike the int live and maximum thread counts.
     */
    private long maxFileCount;
    private long openFileCount;

    public long getMemHeapSize() {
        return memHeapSize;
    }

    public void setMemHeapSize(long memHeapSize) {
        this.memHeapSize = memHeapSize;
    }

    public long getMemMaxHeapSize() {
        return memMaxHeapSize;
    }

    public void setMemMaxHeapSize(long memMaxHeapSize) {
        this.memMaxHeapSize = memMaxHeapSize;
    }

    public int getLiveThreadCount() {
        return liveThreadCount;
    }

    public void setLiveThreadCount(int liveThreadCount) {
        this.liveThreadCount = liveThreadCount;
    }

    public int getMaxThreadCount() {
        return maxThreadCount;
    }

    public void setMaxThreadCount(int maxThreadCount) {
        this.maxThreadCount = maxThreadCount;
    }

    public long getStartedThreadCount() {
        return startedThreadCount;
    }

    public void setStartedThreadCount(long startedThreadCount) {
        this.startedThreadCount = startedThreadCount;
    }

    public double getLoadAvg() {
        return loadAvg;
    }

    public void setLoadAvg(double loadAvg) {
        this.loadAvg = loadAvg;
    }

    public long getMaxFileCount() {
        return maxFileCount;
    }

    public void setMaxFileCount(long maxFileCount) {
        this.maxFileCount = maxFileCount;
    }

    public long getOpenFileCount() {
        return openFileCount;
    }

    public void setOpenFileCount(long openFileCount) {
        this.openFileCount = openFileCount;
    }
}
