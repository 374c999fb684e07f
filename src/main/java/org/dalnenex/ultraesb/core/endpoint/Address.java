package org.dalnenex.ultraesb.core.endpoint;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.dalnenex.ultraesb.Util;
import org.dalnenex.ultraesb.api.ConfigurationElement;
import org.dalnenex.ultraesb.jmx.view.AddressView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One destination of an Endpoint, with its state and counts. A fault suspends the address until
 * getNextRetryTime(): the pause starts at the endpoint's initialDuration, grows by its
 * progressionFactor with each consecutive fault and stops growing at its maximumDuration. A
 * temporary error moves an active address to ST_WARN; a further one after the endpoint's grace
 * period in ST_WARN, or one on a suspended address being retried, suspends it. A success makes the
 * address active again and ends the run of consecutive faults.
 */
public class Address {

    private static final Logger logger = LoggerFactory.getLogger(Address.class);

    /**
     * toString gives the configuration name of each type ("url", "default", "response", "prefix").
     */
    public static enum AddressType {
        /** a complete URL, used as it is */
        URL,
        /** the message keeps its own destination URL */
        DEFAULT,
        /** the message is handed back as the response to its origin */
        RESPONSE,
        /** a base URL, to which the postfixes and URL parameters of the message are appended */
        PREFIX;

        @Override
        public String toString() {
            // setType reverses this with trim and toUpperCase, so " Prefix " parses. An unknown
            // name makes valueOf throw IllegalArgumentException.
            return name().toLowerCase();
        }
    }

    /**
     * ST_MAINTENANCE is the state of an address that is switched off or stopped.
     */
    public static enum AddressState {
        ST_ACTIVE, ST_WARN, ST_SUSPENDED, ST_MAINTENANCE
    }

    private Endpoint endpoint;

    private String id;

    private String value;

    private AddressType addrType = AddressType.URL;

    private int weight = 1;

    /**
     * Stays ST_MAINTENANCE until start() or switchOn().
     */
    private volatile AddressState state = AddressState.ST_MAINTENANCE;

    // the slice of 0..1 given by the endpoint for weighted selection
    private volatile double minWeight;

    private volatile double maxWeight;

    /**
     * Exponent of the suspension pause; guarded by this object's lock.
     */
    private int consecutiveFaults;

    /**
     * A System.nanoTime() value, as Endpoint compares it against System.nanoTime().
     */
    private volatile long nextRetryTime;

    /**
     * System.nanoTime() of the move to ST_WARN; the grace period counts from here.
     */
    private long warnStartTime;

    private volatile String lastSuspensionReason;

    private final AtomicLong successCount = new AtomicLong();

    private final AtomicLong faultCount = new AtomicLong();

    private final AtomicLong timeoutCount = new AtomicLong();

    private final AtomicLong totalCount = new AtomicLong();

    // latencies of successful sends, in nanoseconds
    private long minimumTime;

    private long maximumTime;

    private long totalTime;

    /**
     * The constructor fills every state, so get() never returns null.
     */
    private final Map<AddressState, AtomicLong> stateCounts = new EnumMap<AddressState, AtomicLong>(AddressState.class);

    public Address() {
        for (AddressState s : AddressState.values()) {
            stateCounts.put(s, new AtomicLong());
        }
    }

    /**
     * Builds an address from a view. It is started when the endpoint is started.
     */
    public static Address createFromView(Endpoint endpoint, AddressView view) {
        Address address = new Address();
        address.updateFromView(view);
        address.setEndpointAndId(endpoint, view.getId());
        // Under a stopped endpoint the address stays ST_MAINTENANCE until the endpoint starts it.
        if (ConfigurationElement.State.STARTED.equals(endpoint.getState())) {
            address.start();
        }
        return address;
    }

    /**
     * Takes the value, type and weight of the view. A view without a type keeps the current one.
     */
    public synchronized void updateFromView(AddressView view) {
        value = view.getValue();
        if (view.getType() != null) {
            setType(view.getType());
        }
        weight = view.getWeight();
    }

    public void setEndpointAndId(Endpoint endpoint, String id) {
        this.endpoint = endpoint;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public AddressType getAddrType() {
        return addrType;
    }

    /**
     * @param type the configuration name of the type, such as "url" or "prefix"
     */
    public void setType(String type) {
        addrType = AddressType.valueOf(type.trim().toUpperCase());
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setWeightLimits(double min, double max) {
        this.minWeight = min;
        this.maxWeight = max;
    }

    /**
     * @return true when value lies in this address's slice: min inclusive, max exclusive
     */
    public boolean isWeightInRange(double value) {
        // Half-open slices, so with [0, 0.3) and [0.3, 1) a value of 0.3 matches only the second
        // address.
        return value >= minWeight && value < maxWeight;
    }

    public AddressState getState() {
        return state;
    }

    public boolean isInState(AddressState s) {
        return state == s;
    }

    public long getNextRetryTime() {
        return nextRetryTime;
    }

    public String getLastSuspensionReason() {
        return lastSuspensionReason;
    }

    public synchronized void start() {
        activate();
        logger.debug("Address : {} started", this);
    }

    public synchronized void stop() {
        changeState(AddressState.ST_MAINTENANCE);
        logger.debug("Address : {} stopped", this);
    }

    public synchronized void switchOn() {
        activate();
        logger.info("Address : {} switched on", this);
    }

    public synchronized void switchOff() {
        changeState(AddressState.ST_MAINTENANCE);
        logger.info("Address : {} switched off", this);
    }

    /**
     * Active and warned addresses are ready, and suspended ones once their pause is over.
     */
    public boolean readyToSend() {
        AddressState s = state;
        // State is read once so all three tests see the same value. A suspended address past its
        // pause is let through but stays ST_SUSPENDED until the outcome is reported.
        return s == AddressState.ST_ACTIVE || s == AddressState.ST_WARN
                || (s == AddressState.ST_SUSPENDED && System.nanoTime() > nextRetryTime);
    }

    /**
     * @param latency the time the send took, in nanoseconds
     */
    public synchronized void onSuccess(long latency) {
        successCount.incrementAndGet();
        totalCount.incrementAndGet();
        if (minimumTime == 0 || latency < minimumTime) {
            minimumTime = latency;
        }
        if (latency > maximumTime) {
            maximumTime = latency;
        }
        totalTime += latency;

        // Ends the run, so the next suspension pauses for initialDuration again.
        consecutiveFaults = 0;
        // A late success does not bring back an address in ST_MAINTENANCE.
        if (state == AddressState.ST_WARN || state == AddressState.ST_SUSPENDED) {
            changeState(AddressState.ST_ACTIVE);
        }
    }

    /**
     * Suspends the address. An address switched off or stopped while the message was out stays so.
     */
    public synchronized void onFault(int errorCode) {
        // Counted even in ST_MAINTENANCE, though the state is left alone.
        faultCount.incrementAndGet();
        totalCount.incrementAndGet();
        if (state != AddressState.ST_MAINTENANCE) {
            suspend("error code : " + errorCode);
        }
    }

    /**
     * @return true when the error suspended the address
     */
    public synchronized boolean onTemporaryError() {
        timeoutCount.incrementAndGet();
        totalCount.incrementAndGet();
        switch (state) {
            case ST_ACTIVE:
                warnStartTime = System.nanoTime();
                changeState(AddressState.ST_WARN);
                return false;
            case ST_WARN:
                // The grace period is in ms and is converted to compare with a nanoTime
                // difference. 5000 ms becomes 5,000,000,000 ns.
                if (System.nanoTime() - warnStartTime > TimeUnit.MILLISECONDS.toNanos(endpoint.getGracePeriod())) {
                    suspend("temporary errors for longer than the grace period of "
                            + endpoint.getGracePeriod() + " ms");
                    return true;
                }
                return false;
            // A suspended address is only sent to once readyToSend saw its pause end, so this
            // error is on that retry.
            case ST_SUSPENDED:
                suspend("temporary error on a retry after suspension");
                return true;
            // ST_MAINTENANCE: counted only, with no change of state.
            default:
                return false;
        }
    }

    private void suspend(String reason) {
        // consecutiveFaults is read before the increment, so the first pause is initialDuration ×
        // factor⁰. With 1000 ms, factor 2 and maximum 60000 the pauses run 1000, 2000, 4000 …
        // 32000, then 60000 instead of 64000. The cast drops any fraction of a ms.
        long pause = (long) Math.min(endpoint.getInitialDuration() * Math.pow(endpoint.getProgressionFactor(),
                consecutiveFaults), endpoint.getMaximumDuration());
        consecutiveFaults++;
        // A nanoTime deadline is unaffected by changes to the wall clock. The wall clock only goes
        // into the reason text.
        nextRetryTime = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(pause);
        lastSuspensionReason = reason + ", suspended for " + pause + " ms at "
                + Util.getAsUTCString(System.currentTimeMillis());
        changeState(AddressState.ST_SUSPENDED);
        logger.debug("Address : {} {}", this, lastSuspensionReason);
    }

    /**
     * Clears the pause, so readyToSend needs no deadline to pass after a switch-on.
     */
    private void activate() {
        consecutiveFaults = 0;
        nextRetryTime = 0;
        changeState(AddressState.ST_ACTIVE);
    }

    /**
     * Counts each entry into a state; every suspension counts, even of an address already suspended.
     */
    private void changeState(AddressState newState) {
        // Re-entering the same state is not counted. Each suspension is counted, even of an
        // address already suspended.
        if (state != newState || newState == AddressState.ST_SUSPENDED) {
            state = newState;
            stateCounts.get(newState).incrementAndGet();
        }
    }

    /**
     * Leaves state, consecutiveFaults and nextRetryTime as they are, so a suspended address stays
     * suspended.
     */
    public synchronized void resetStatistics() {
        successCount.set(0);
        faultCount.set(0);
        timeoutCount.set(0);
        totalCount.set(0);
        minimumTime = 0;
        maximumTime = 0;
        totalTime = 0;
        for (AtomicLong al : stateCounts.values()) {
            al.set(0);
        }
    }

    public AddressView getBasicAddressView() {
        AddressView view = new AddressView();
        view.setId(id);
        view.setValue(value);
        view.setType(addrType.toString());
        view.setState(state.toString());
        view.setWeight(weight);
        return view;
    }

    public synchronized AddressView getDetailedAddressView() {
        AddressView view = getBasicAddressView();
        view.setSuccessCount(successCount.get());
        view.setFaultCount(faultCount.get());
        view.setTimeoutCount(timeoutCount.get());
        view.setTotalCount(totalCount.get());
        // Nanoseconds to ms: 2,500,000 ns shows as 2.5.
        view.setMinimumTime(minimumTime / 1e6);
        view.setMaximumTime(maximumTime / 1e6);
        // Averaged over successes only; with none the average is 0 rather than NaN.
        view.setAverageTime(successCount.get() == 0 ? 0 : totalTime / 1e6 / successCount.get());
        view.setActiveStateCount(stateCounts.get(AddressState.ST_ACTIVE).get());
        view.setTimeoutStateCount(stateCounts.get(AddressState.ST_WARN).get());
        view.setSuspendStateCount(stateCounts.get(AddressState.ST_SUSPENDED).get());
        view.setMaintenanceStateCount(stateCounts.get(AddressState.ST_MAINTENANCE).get());
        view.setLastSuspensionReason(lastSuspensionReason);
        return view;
    }

    @Override
    public String toString() {
        // Without a value the type is shown instead, e.g. "a1 (response)".
        return id + " (" + (value != null ? value : addrType) + ")";
    }
}
