/*
 * Carries an endpoint's state, address list and totals, timing settings, and message and error
 * counters for JMX as bean properties. Most members just store and return a field; the only logic
 * turns the two error code maps into and out of a comma separated list. Reading that list sorts
 * the codes and drops the counts, and writing it replaces the map with the listed codes at count
 * 0, so the string form carries the codes across but not their counts.
 */
package org.dalnenex.ultraesb.jmx.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.dalnenex.ultraesb.jmx.util.ConverterUtil;

/**
 * The view of an Endpoint, for JMX. The error code maps hold the count of each code; their
 * *CodesString forms give the codes alone, comma separated, as Endpoint.updateFromView reads them.
 */
public class EndpointView {

    private String id;
    private String state;
    private boolean debugOn;
    private String typeAsString;
    /**
     * addresses stays null until setAddresses is called; addressTotals is a separate AddressView,
     * and nothing in this class derives it from the list.
     */
    private List<AddressView> addresses;
    private AddressView addressTotals;
    /**
     * These address counts are plain ints set from outside; nothing here counts them from the
     * addresses list, so they hold whatever was last set, 0 by default.
     */
    private int addressCount;
    private int readyAddressCount;
    private int activeAddressCount;
    private int warnAddressCount;
    private int suspendedAddressCount;
    /**
     * Timing settings are stored as given, with no unit conversion or range check in this class.
     */
    private int timeout;
    private int keepalive;
    private long gracePeriod;
    private long initialDuration;
    private double progressionFactor;
    private long maximumDuration;
    private long processedMessageCount;
    private long uniqueMessagesCount;
    private long failOverMessagesCount;
    private long successfulMessageCount;
    private long otherErrorsCount;
    private long suspendErrorSendingMessageCount;
    private long suspendErrorReceivingMessageCount;
    private long temporaryErrorSendingMessageCount;
    private long temporaryErrorReceivingMessageCount;
    /**
     * Unlike the two maps below, safeToRetryErrorCodes is kept as one string, with no parsing or
     * sorting here.
     */
    private String safeToRetryErrorCodes;
    /**
     * Both maps start empty rather than null, so the *CodesString getters give an empty string on
     * a new view; a null passed to the map setters makes those getters throw NullPointerException
     * when the key set is copied.
     */
    private Map<Integer, Long> temporaryFailureErrorCodes = new HashMap<Integer, Long>();
    private Map<Integer, Long> suspendErrorCodes = new HashMap<Integer, Long>();
    private String lastStatisticsResetTime;
    private String metricsWindow;

    public EndpointView() {
    }

    /**
     * Sets only the id, state and debug flag; other fields keep their defaults, so the maps are
     * empty and the addresses list is null.
     */
    public EndpointView(String id, String state, boolean debugOn) {
        this.id = id;
        this.state = state;
        this.debugOn = debugOn;
    }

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

    public boolean isDebugOn() {
        return debugOn;
    }

    public void setDebugOn(boolean debugOn) {
        this.debugOn = debugOn;
    }

    public String getTypeAsString() {
        return typeAsString;
    }

    public void setTypeAsString(String typeAsString) {
        this.typeAsString = typeAsString;
    }

    public List<AddressView> getAddresses() {
        return addresses;
    }

    public void setAddresses(List<AddressView> addresses) {
        this.addresses = addresses;
    }

    public AddressView getAddressTotals() {
        return addressTotals;
    }

    public void setAddressTotals(AddressView addressTotals) {
        this.addressTotals = addressTotals;
    }

    public int getAddressCount() {
        return addressCount;
    }

    public void setAddressCount(int addressCount) {
        this.addressCount = addressCount;
    }

    public int getReadyAddressCount() {
        return readyAddressCount;
    }

    public void setReadyAddressCount(int readyAddressCount) {
        this.readyAddressCount = readyAddressCount;
    }

    public int getActiveAddressCount() {
        return activeAddressCount;
    }

    public void setActiveAddressCount(int activeAddressCount) {
        this.activeAddressCount = activeAddressCount;
    }

    public int getWarnAddressCount() {
        return warnAddressCount;
    }

    public void setWarnAddressCount(int warnAddressCount) {
        this.warnAddressCount = warnAddressCount;
    }

    public int getSuspendedAddressCount() {
        return suspendedAddressCount;
    }

    public void setSuspendedAddressCount(int suspendedAddressCount) {
        this.suspendedAddressCount = suspendedAddressCount;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getKeepalive() {
        return keepalive;
    }

    public void setKeepalive(int keepalive) {
        this.keepalive = keepalive;
    }

    public long getGracePeriod() {
        return gracePeriod;
    }

    public void setGracePeriod(long gracePeriod) {
        this.gracePeriod = gracePeriod;
    }

    public long getInitialDuration() {
        return initialDuration;
    }

    public void setInitialDuration(long initialDuration) {
        this.initialDuration = initialDuration;
    }

    public double getProgressionFactor() {
        return progressionFactor;
    }

    public void setProgressionFactor(double progressionFactor) {
        this.progressionFactor = progressionFactor;
    }

    public long getMaximumDuration() {
        return maximumDuration;
    }

    public void setMaximumDuration(long maximumDuration) {
        this.maximumDuration = maximumDuration;
    }

    public long getProcessedMessageCount() {
        return processedMessageCount;
    }

    public void setProcessedMessageCount(long processedMessageCount) {
        this.processedMessageCount = processedMessageCount;
    }

    public long getUniqueMessagesCount() {
        return uniqueMessagesCount;
    }

    public void setUniqueMessagesCount(long uniqueMessagesCount) {
        this.uniqueMessagesCount = uniqueMessagesCount;
    }

    public long getFailOverMessagesCount() {
        return failOverMessagesCount;
    }

    public void setFailOverMessagesCount(long failOverMessagesCount) {
        this.failOverMessagesCount = failOverMessagesCount;
    }

    public long getSuccessfulMessageCount() {
        return successfulMessageCount;
    }

    public void setSuccessfulMessageCount(long successfulMessageCount) {
        this.successfulMessageCount = successfulMessageCount;
    }

    public long getOtherErrorsCount() {
        return otherErrorsCount;
    }

    public void setOtherErrorsCount(long otherErrorsCount) {
        this.otherErrorsCount = otherErrorsCount;
    }

    public long getSuspendErrorSendingMessageCount() {
        return suspendErrorSendingMessageCount;
    }

    public void setSuspendErrorSendingMessageCount(long suspendErrorSendingMessageCount) {
        this.suspendErrorSendingMessageCount = suspendErrorSendingMessageCount;
    }

    public long getSuspendErrorReceivingMessageCount() {
        return suspendErrorReceivingMessageCount;
    }

    public void setSuspendErrorReceivingMessageCount(long suspendErrorReceivingMessageCount) {
        this.suspendErrorReceivingMessageCount = suspendErrorReceivingMessageCount;
    }

    public long getTemporaryErrorSendingMessageCount() {
        return temporaryErrorSendingMessageCount;
    }

    public void setTemporaryErrorSendingMessageCount(long temporaryErrorSendingMessageCount) {
        this.temporaryErrorSendingMessageCount = temporaryErrorSendingMessageCount;
    }

    public long getTemporaryErrorReceivingMessageCount() {
        return temporaryErrorReceivingMessageCount;
    }

    public void setTemporaryErrorReceivingMessageCount(long temporaryErrorReceivingMessageCount) {
        this.temporaryErrorReceivingMessageCount = temporaryErrorReceivingMessageCount;
    }

    public String getSafeToRetryErrorCodes() {
        return safeToRetryErrorCodes;
    }

    public void setSafeToRetryErrorCodes(String safeToRetryErrorCodes) {
        this.safeToRetryErrorCodes = safeToRetryErrorCodes;
    }

    /**
     * Returns the stored map itself, not a copy, so entries put through it show up in
     * getTemporaryFailureErrorCodesString.
     */
    public Map<Integer, Long> getTemporaryFailureErrorCodes() {
        return temporaryFailureErrorCodes;
    }

    /**
     * Stores the given map as the field, replacing the codes and their counts together.
     */
    public void setTemporaryFailureErrorCodes(Map<Integer, Long> temporaryFailureErrorCodes) {
        this.temporaryFailureErrorCodes = temporaryFailureErrorCodes;
    }

    public Map<Integer, Long> getSuspendErrorCodes() {
        return suspendErrorCodes;
    }

    public void setSuspendErrorCodes(Map<Integer, Long> suspendErrorCodes) {
        this.suspendErrorCodes = suspendErrorCodes;
    }

    public String getLastStatisticsResetTime() {
        return lastStatisticsResetTime;
    }

    public void setLastStatisticsResetTime(String lastStatisticsResetTime) {
        this.lastStatisticsResetTime = lastStatisticsResetTime;
    }

    public String getMetricsWindow() {
        return metricsWindow;
    }

    public void setMetricsWindow(String metricsWindow) {
        this.metricsWindow = metricsWindow;
    }

    /**
     * @return the codes of the temporary failure map in ascending order, comma separated
     */
    public String getTemporaryFailureErrorCodesString() {
        // Sorting makes the output independent of HashMap iteration order: a map holding 503 with
        // count 4 and 101 with count 2 gives "101,503".
        return toCodesString(temporaryFailureErrorCodes);
    }

    /**
     * Replaces the temporary failure map with the given codes, each with a count of 0
     */
    public void setTemporaryFailureErrorCodesString(String codes) {
        // Counts are lost on this path: "503, 101" becomes a map of 503 and 101 both at 0, which
        // the getter then reads back as "101,503".
        temporaryFailureErrorCodes = fromCodesString(codes);
    }

    /**
     * @return the codes of the suspend map in ascending order, comma separated
     */
    public String getSuspendErrorCodesString() {
        return toCodesString(suspendErrorCodes);
    }

    /**
     * Replaces the suspend map with the given codes, each with a count of 0
     */
    public void setSuspendErrorCodesString(String codes) {
        // Same parsing as the temporary failure form; the old map and its counts are discarded.
        suspendErrorCodes = fromCodesString(codes);
    }

    private static String toCodesString(Map<Integer, Long> codes) {
        // Copying the keys into a new list lets the sort run without touching the map's key set.
        List<Integer> list = new ArrayList<Integer>(codes.keySet());
        Collections.sort(list);
        // An empty map gives an empty list and so "" here.
        return ConverterUtil.convertToCommaSeparatedString(list);
    }

    private static Map<Integer, Long> fromCodesString(String codes) {
        Map<Integer, Long> map = new HashMap<Integer, Long>();
        // StringTokenizer skips empty tokens, so "1,,2" or a trailing comma yield no extra
        // entries, and "" or "," give an empty map.
        StringTokenizer st = new StringTokenizer(codes, ",");
        while (st.hasMoreTokens()) {
            // trim allows spaces around each code, and a repeated code such as "7,7" leaves a
            // single entry. A token that is not an int makes Integer.parseInt throw
            // NumberFormatException, and since the field is assigned only after this returns, the
            // old map stays in place.
            map.put(Integer.parseInt(st.nextToken().trim()), 0L);
        }
        return map;
    }
}
