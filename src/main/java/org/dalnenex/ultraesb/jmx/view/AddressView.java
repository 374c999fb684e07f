/*
 * Holds the settings, counters and timings of one endpoint address as bean properties for JMX.
 * Besides plain getters and setters, the merge methods fold several addresses into one view:
 * counters are summed, the minimum and maximum keep the extreme measured times, and the average
 * becomes the plain mean of the measured averages. A view meant for merging starts from the
 * no-argument constructor, whose zero counters and times read as nothing merged yet.
 */
package org.dalnenex.ultraesb.jmx.view;

/**
 * The view of an Address of an Endpoint, for JMX. Times are in milliseconds; the state counts tell
 * how many times the address entered each state (timeout stands for ST_WARN, maintenance for an
 * address switched off or stopped).
 */
public class AddressView {

    private String id;
    private String value;
    private String type;
    private String state;
    /**
     * Starts at 1 instead of the int default of 0, so a view built without setWeight reports a
     * weight of 1.
     */
    private int weight = 1;
    private long successCount;
    private long faultCount;
    private long timeoutCount;
    private long totalCount;
    /**
     * A time of 0 in these three fields means no measured time; mergeMinimumTime and
     * mergeAverageTime skip such values when merging.
     */
    private double minimumTime;
    private double maximumTime;
    private double averageTime;
    private long activeStateCount;
    private long timeoutStateCount;
    private long suspendStateCount;
    private long maintenanceStateCount;
    private String lastSuspensionReason;

    /** The count of the averages merged into averageTime by mergeAverageTime */
    private int mergedAverageCount;

    public AddressView() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(long successCount) {
        this.successCount = successCount;
    }

    public long getFaultCount() {
        return faultCount;
    }

    public void setFaultCount(long faultCount) {
        this.faultCount = faultCount;
    }

    public long getTimeoutCount() {
        return timeoutCount;
    }

    public void setTimeoutCount(long timeoutCount) {
        this.timeoutCount = timeoutCount;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public double getMinimumTime() {
        return minimumTime;
    }

    public void setMinimumTime(double minimumTime) {
        this.minimumTime = minimumTime;
    }

    public double getMaximumTime() {
        return maximumTime;
    }

    public void setMaximumTime(double maximumTime) {
        this.maximumTime = maximumTime;
    }

    public double getAverageTime() {
        return averageTime;
    }

    public void setAverageTime(double averageTime) {
        this.averageTime = averageTime;
    }

    public long getActiveStateCount() {
        return activeStateCount;
    }

    public void setActiveStateCount(long activeStateCount) {
        this.activeStateCount = activeStateCount;
    }

    public long getTimeoutStateCount() {
        return timeoutStateCount;
    }

    public void setTimeoutStateCount(long timeoutStateCount) {
        this.timeoutStateCount = timeoutStateCount;
    }

    public long getSuspendStateCount() {
        return suspendStateCount;
    }

    public void setSuspendStateCount(long suspendStateCount) {
        this.suspendStateCount = suspendStateCount;
    }

    public long getMaintenanceStateCount() {
        return maintenanceStateCount;
    }

    public void setMaintenanceStateCount(long maintenanceStateCount) {
        this.maintenanceStateCount = maintenanceStateCount;
    }

    public String getLastSuspensionReason() {
        return lastSuspensionReason;
    }

    public void setLastSuspensionReason(String lastSuspensionReason) {
        this.lastSuspensionReason = lastSuspensionReason;
    }

    /**
     * Each merge*Count method adds its argument to the running total, so merging counts of 3, 5
     * and 0 leaves 8; a total past Long.MAX_VALUE wraps around as Java long addition does.
     */
    public void mergeSuccessCount(long successCount) {
        this.successCount += successCount;
    }

    public void mergeFaultCount(long faultCount) {
        this.faultCount += faultCount;
    }

    public void mergeTimeoutCount(long timeoutCount) {
        this.timeoutCount += timeoutCount;
    }

    public void mergeTotalCount(long totalCount) {
        this.totalCount += totalCount;
    }

    public void mergeActiveStateCount(long activeStateCount) {
        this.activeStateCount += activeStateCount;
    }

    public void mergeTimeoutStateCount(long timeoutStateCount) {
        this.timeoutStateCount += timeoutStateCount;
    }

    public void mergeSuspendStateCount(long suspendStateCount) {
        this.suspendStateCount += suspendStateCount;
    }

    public void mergeMaintenanceStateCount(long maintenanceStateCount) {
        this.maintenanceStateCount += maintenanceStateCount;
    }

    /**
     * An address that has no measured time (0) leaves the minimum as it is.
     */
    public void mergeMinimumTime(double minimumTime) {
        // Zero in this.minimumTime stands for no value yet, so the first positive time is taken as
        // it is and later ones replace it only when smaller: merging 0, 12.5 and 8.0 ends at 8.0.
        if (minimumTime > 0 && (this.minimumTime == 0 || minimumTime < this.minimumTime)) {
            this.minimumTime = minimumTime;
        }
    }

    public void mergeMaximumTime(double maximumTime) {
        // From the starting 0, values of 0 or less never change the field; merging 4.0, 9.5 and
        // 7.0 leaves 9.5.
        if (maximumTime > this.maximumTime) {
            this.maximumTime = maximumTime;
        }
    }

    /**
     * Keeps the mean of the merged averages, leaving out addresses without a measured time (0).
     */
    public void mergeAverageTime(double averageTime) {
        if (averageTime > 0) {
            // Running mean: the old mean times the count merged so far, plus the new value,
            // divided by the new count. Merging 10, 0 and 20 gives (0*0+10)/1 = 10, skips the 0,
            // then (10*1+20)/2 = 15. Each address weighs the same whatever its message count, and
            // a value set earlier by setAverageTime is replaced by the first merge, because the
            // count is still 0.
            this.averageTime = (this.averageTime * mergedAverageCount + averageTime) / (mergedAverageCount + 1);
            // Raised only after the division, since the formula needs the count from before this
            // value.
            mergedAverageCount++;
        }
    }
}
