package org.dalnenex.ultraesb.core.endpoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.dalnenex.ultraesb.Util;
import org.dalnenex.ultraesb.api.BusRuntimeException;
import org.dalnenex.ultraesb.api.ConfigurationElement;
import org.dalnenex.ultraesb.api.ErrorInfo;
import org.dalnenex.ultraesb.api.helper.ResponseValidator;
import org.dalnenex.ultraesb.core.MessageImpl;
import org.dalnenex.ultraesb.core.Sequence;
import org.dalnenex.ultraesb.core.config.AbstractConfigurationElement;
import org.dalnenex.ultraesb.jmx.element.EndpointMXBean;
import org.dalnenex.ultraesb.jmx.util.ConverterUtil;
import org.dalnenex.ultraesb.jmx.view.AddressView;
import org.dalnenex.ultraesb.jmx.view.EndpointView;
import org.dalnenex.ultraesb.transport.TransportSender;

/**
 * Acts as its own management bean: the views built near the end are what the EndpointMXBean side
 * exposes, and getDetails simply delegates to toDetailedView.
 */
public class Endpoint extends AbstractConfigurationElement implements EndpointMXBean {

    public static final long DEFAULT_SUSPEND_TIME = 60000L;

    // keys of the properties set on the message
    public static final String USE_ADDRESS_OBJ = "ultra.internal.endpoint.use_address_obj";

    /**
     * Set by sendToAddress on every attempt to the Address chosen for that attempt, so after a
     * fail-over it names the latest address, not the first.
     */
    public static final String LAST_ADDRESS_OBJ = "ultra.internal.endpoint.last_address_obj";

    /**
     * Written alongside the address object on every attempt so later processing can find which
     * endpoint sent the message.
     */
    public static final String LAST_ENDPOINT_OBJ = "ultra.internal.endpoint.last_endpoint_obj";

    /**
     * Stored both as a message property and as a response correlation; notifySendCompletion and
     * notifyFailure read it to find the Address to credit or fault.
     */
    private static final String LAST_ADDRESS_ID = "ultra.internal.endpoint.last_address_id";

    /**
     * Carries the raw configured address value, which may be only a prefix of the final URL, as
     * property and response correlation.
     */
    public static final String LAST_ADDRESS_VALUE = "ultra.internal.last_address_value";

    /**
     * Recorded after prepareDestinationURL, so it holds the URL exactly as handed to the transport
     * sender.
     */
    public static final String LAST_SENT_URL = "ultra.internal.last_absolute_url";

    // following property is a set of all the addresses that has been attempted to be sent for a given message
    private static final String LAST_ATTEMPTED_ADDRESSES = "ultra.internal.endpoint.last_attempted_addresses";

    /**
     * A System.nanoTime reading taken when the send begins; notifySendCompletion subtracts it from
     * a later nanoTime to report latency in nanoseconds.
     */
    private static final String LAST_SEND_START_TIME = "ultra.internal.endpoint.last_send_start_time";

    /**
     * Each constant's toString is the configuration string that setType accepts, and enumOf maps
     * such a string back to the constant.
     */
    protected static enum EndpointType {
        SINGLE {
            @Override
            public String toString() {
                return "single";
            }
        },
        RR_ONLY {
            @Override
            public String toString() {
                return "round-robin";
            }
        },
        RR_W_FO {
            @Override
            public String toString() {
                return "round-robin-with-fail-over";
            }
        }
        ,FO_ONLY {
            @Override
            public String toString() {
                return "fail-over";
            }
        },
        WEIGHTED {
            @Override
            public String toString() {
                return "weighted";
            }
        },
        WEIGHTED_W_FO {
            @Override
            public String toString() {
                return "weighted-with-fail-over";
            }
        },
        RANDOM {
            @Override
            public String toString() {
                return "random";
            }
        },
        RANDOM_W_FO {
            @Override
            public String toString() {
                return "random-with-fail-over";
            }
        }
        ;

        /**
         * Reverse of toString, used by updateFromView; an unknown or null string throws
         * IllegalArgumentException instead of falling back to SINGLE.
         */
        public static EndpointType enumOf(String value) {
            if (SINGLE.toString().equals(value)) {
                return SINGLE;
            } else if (RR_ONLY.toString().equals(value)) {
                return RR_ONLY;
            } else if (RR_W_FO.toString().equals(value)) {
                return RR_W_FO;
            } else if (FO_ONLY.toString().equals(value)) {
                return FO_ONLY;
            } else if (WEIGHTED.toString().equals(value)) {
                return WEIGHTED;
            } else if (WEIGHTED_W_FO.toString().equals(value)) {
                return WEIGHTED_W_FO;
            } else if (RANDOM.toString().equals(value)) {
                return RANDOM;
            } else if (RANDOM_W_FO.toString().equals(value)) {
                return RANDOM_W_FO;
            } else {
                throw new IllegalArgumentException("There is no EndpointType defined for : " + value);
            }
        }
    }

    private String proxyID = null;

    /**
     * Decides whether singleAddress or fullAddressMap is used and which selection branch
     * getAddressToUseFromList takes.
     */
    private EndpointType type = EndpointType.SINGLE;

    /**
     * Only one of singleAddress and fullAddressMap is in use at a time: for SINGLE this one is
     * set, otherwise it is null and the map holds the addresses. Most methods test singleAddress
     * for null instead of checking the type.
     */
    private Address singleAddress;

    /**
     * Insertion-ordered map from generated address id to Address; its order drives round-robin
     * steps, fail-over order and the placement of weight slices.
     */
    private Map<String, Address> fullAddressMap;

    /**
     * Shared by all messages, not per message: round-robin moves on from this id and fail-over
     * keeps using it. It is written only inside the synchronized selection method, and volatile
     * lets unsynchronized readers see the latest value.
     */
    private volatile String lastSelectedAddressId = null;

    /**
     * gracePeriod and the three backoff settings below are only stored, reported and exposed
     * through getters here; nothing in this class computes a suspension from them.
     */
    private long gracePeriod = 100;

    private long initialDuration = 1000;

    private double progressionFactor = 2.0;

    private long maximumDuration = 3600000;

    /**
     * An empty list means every error code may be retried on fail-over types, which is what
     * setSafeToRetryErrorCodes produces for "all".
     */
    private List<Integer> safeToRetryErrorCodes = new ArrayList<Integer>();

    /**
     * Keys are codes treated as temporary errors and values count how often each code occurred;
     * the key set changes only through the setter and updateFromView.
     */
    private Map<Integer, AtomicLong> temporaryErrorIndicationCodes = new HashMap<Integer, AtomicLong>();

    /**
     * Keys are codes treated as suspend errors with their occurrence counts; unlike the temporary
     * map it also gains a key the first time an unlisted code is seen.
     */
    private Map<Integer, AtomicLong> suspendErrorIndicationCodes = new ConcurrentHashMap<Integer, AtomicLong>();

    /**
     * Zero or below means no socket timeout property is put on the message; only positive values
     * are passed on.
     */
    private int timeout = 0;

    /**
     * Passed to the message as a keepalive property only when positive, so zero turns it off.
     */
    private int keepalive = 30000;

    /**
     * Every entry is copied onto each outgoing message in sendToAddress, and start reads the
     * validator class or bean name from here.
     */
    private Map<String, String> properties = new HashMap<String, String>();

    /**
     * Seeded from the clock and shared by the weighted and random selection branches.
     */
    private Random random = new Random(System.currentTimeMillis());

    /**
     * Stays null unless start finds a validator class or bean in the properties, in which case
     * notifySendCompletion checks each response with it.
     */
    private ResponseValidator responseValidator = null;

    /**
     * Incremented on every pass through submitNewMessage, so it always equals uniqueMessagesCount
     * plus failOverMessagesCount between resets.
     */
    private AtomicLong processedMessageCount = new AtomicLong();

    private AtomicLong uniqueMessagesCount = new AtomicLong();

    private AtomicLong failOverMessagesCount = new AtomicLong();

    private AtomicLong successfulMessageCount = new AtomicLong();

    private AtomicLong otherErrorsCount = new AtomicLong();

    private AtomicLong suspendErrorSendingMessageCount = new AtomicLong();

    private AtomicLong suspendErrorReceivingMessageCount = new AtomicLong();

    private AtomicLong temporaryErrorSendingMessageCount = new AtomicLong();

    private AtomicLong temporaryErrorReceivingMessageCount = new AtomicLong();

    /**
     * Start of the statistics window; toDetailedView reports it and the time elapsed since it.
     */
    private long lastResetTime = System.currentTimeMillis();

    /**
     * Sets defaults: ten codes count as temporary errors, two as suspend errors and three as safe
     * to retry, and each setter below replaces its set as a whole. 101510 and 101511 are the codes
     * notifySendCompletion raises when the validator rejects a response, so a rejection marked
     * temporary is, by default, a temporary error that is safe to retry.
     */
    public Endpoint() {
        temporaryErrorIndicationCodes.put(101508, new AtomicLong());
        temporaryErrorIndicationCodes.put(101504, new AtomicLong());
        temporaryErrorIndicationCodes.put(101500, new AtomicLong());
        temporaryErrorIndicationCodes.put(101506, new AtomicLong());

        temporaryErrorIndicationCodes.put(101505, new AtomicLong());
        temporaryErrorIndicationCodes.put(101510, new AtomicLong()); // response indicated temporary failure
        temporaryErrorIndicationCodes.put(101006, new AtomicLong());
        temporaryErrorIndicationCodes.put(101000, new AtomicLong());
        temporaryErrorIndicationCodes.put(101003, new AtomicLong());
        temporaryErrorIndicationCodes.put(101005, new AtomicLong());

        suspendErrorIndicationCodes.put(101503, new AtomicLong());
        suspendErrorIndicationCodes.put(101511, new AtomicLong());

        safeToRetryErrorCodes.add(101508);
        safeToRetryErrorCodes.add(101503);
        safeToRetryErrorCodes.add(101510);
    }

    /**
     * A derivedName inherited from the superclass, when set, takes precedence over the bean name
     * supplied by the container.
     */
    @Override
    public void setBeanName(String name) {
        if (derivedName != null) {
            super.setBeanName(derivedName);
        } else {
            super.setBeanName(name);
        }
    }

    /**
     * Blank or null selects SINGLE. Must run before setAddressList, because that method files the
     * addresses according to the type already set.
     */
    public void setType(String typeAttr) {
        if (typeAttr != null && typeAttr.trim().length() != 0) {
            if ("round-robin".equals(typeAttr)) {
                type = EndpointType.RR_ONLY;
            } else if ("round-robin-with-fail-over".equals(typeAttr)) {
                type = EndpointType.RR_W_FO;
            } else if ("fail-over".equals(typeAttr)) {
                type = EndpointType.FO_ONLY;
            } else if ("weighted".equals(typeAttr)) {
                type = EndpointType.WEIGHTED;
            } else if ("weighted-with-fail-over".equals(typeAttr)) {
                type = EndpointType.WEIGHTED_W_FO;
            } else if ("random".equals(typeAttr)) {
                type = EndpointType.RANDOM;
            } else if ("random-with-fail-over".equals(typeAttr)) {
                type = EndpointType.RANDOM_W_FO;
            }
        } else {
            type = EndpointType.SINGLE;
        }
    }

    /**
     * Replaces the defaults, and every listed code starts with a zero count. Tokens are comma
     * separated and trimmed, so "101500, 101504" is accepted, while a non-numeric token raises
     * BusRuntimeException. An empty string leaves the map empty, which makes every code a suspend
     * error.
     */
    public void setTemporaryErrorIndicationCodes(String val) {
        temporaryErrorIndicationCodes.clear();
        StringTokenizer st = new StringTokenizer(val, ",");
        while (st.hasMoreTokens()) {
            try {
                temporaryErrorIndicationCodes.put(Integer.parseInt(st.nextToken().trim()), new AtomicLong());
            } catch (NumberFormatException e) {
                logger.error("Invalid retry error codes : {}", val, e);
                throw new BusRuntimeException("Invalid retry error codes : " + val);
            }
        }
    }

    /**
     * Both "all" and an empty string leave the list empty, and notifyFailure reads an empty list
     * as "retry on any code" for fail-over types.
     */
    public void setSafeToRetryErrorCodes(String val) {
        safeToRetryErrorCodes.clear();
        if ("all".equals(val)) {
            return; // all error codes must be retried
        }
        StringTokenizer st = new StringTokenizer(val, ",");
        while (st.hasMoreTokens()) {
            try {
                safeToRetryErrorCodes.add(Integer.parseInt(st.nextToken().trim()));
            } catch (NumberFormatException e) {
                logger.error("Invalid safe retry error codes : {}", val, e);
                throw new BusRuntimeException("Invalid safe retry error codes : " + val);
            }
        }
    }

    /**
     * Replaces the listed suspend codes and their counts; codes missing from both maps are still
     * added here later as they occur.
     */
    public void setSuspendErrorIndicationCodes(String val) {
        suspendErrorIndicationCodes.clear();
        StringTokenizer st = new StringTokenizer(val, ",");
        while (st.hasMoreTokens()) {
            try {
                suspendErrorIndicationCodes.put(Integer.parseInt(st.nextToken().trim()), new AtomicLong());
            } catch (NumberFormatException e) {
                logger.error("Invalid suspend error codes : {}", val, e);
                throw new BusRuntimeException("Invalid suspend error codes : " + val);
            }
        }
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setKeepalive(int keepalive) {
        this.keepalive = keepalive;
    }

    public String getProxyID() {
        return proxyID;
    }

    public void setProxyID(String proxyID) {
        this.proxyID = proxyID;
    }

    public void setGracePeriod(long gracePeriod) {
        this.gracePeriod = gracePeriod;
    }

    public void setInitialDuration(long initialDuration) {
        this.initialDuration = initialDuration;
    }

    public void setProgressionFactor(double progressionFactor) {
        this.progressionFactor = progressionFactor;
    }

    public void setMaximumDuration(long maximumDuration) {
        this.maximumDuration = maximumDuration;
    }

    /**
     * SINGLE accepts at most one address, whose id is "address". Other types number addresses from
     * 1 in list order, so a list of three gives "address-1", "address-2" and "address-3". Each
     * address is bound to this endpoint through setEndpointAndId.
     */
    public synchronized void setAddressList(List<Address> list) {
        if (EndpointType.SINGLE.equals(type)) {
            if (list.size() > 1) {
                throw new BusRuntimeException("Invalid configuration for endpoint : " + id
                        + " - Type single has more than one address");
            }
            singleAddress = list.get(0);
            singleAddress.setEndpointAndId(this, "address");
        } else {
            singleAddress = null;
            // A LinkedHashMap keeps list order, which the selection policies and weight slices
            // depend on.
            fullAddressMap = new LinkedHashMap<String, Address>(list.size());
            int pos = 1;
            for (Address a : list) {
                a.setEndpointAndId(this, "address-" + pos++);
                fullAddressMap.put(a.getId(), a);
            }
        }
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public long getMaximumDuration() {
        return maximumDuration;
    }

    public long getInitialDuration() {
        return initialDuration;
    }

    public double getProgressionFactor() {
        return progressionFactor;
    }

    /**
     * For a single-address endpoint the id is ignored and the one address is always returned;
     * otherwise an unknown id gives null.
     */
    public Address getAddress(String id) {
        if (singleAddress != null) {
            return singleAddress;
        } else {
            return fullAddressMap.get(id);
        }
    }

    /**
     * Refused for a SINGLE endpoint that holds its address; otherwise the address is stopped and
     * taken out of the map.
     */
    public synchronized void deleteAddress(String id) {
        if (type.equals(EndpointType.SINGLE) && singleAddress != null) {
            throw new IllegalStateException("Cannot remove the only address of a 'single address' Endpoint");
        }
        Address address = getAddress(id);
        address.stop();
        initializeWeights();

        fullAddressMap.remove(id);
    }

    /**
     * The view's id becomes the map key, and weights are recomputed so the new address gets a
     * slice when it is ready.
     */
    public synchronized void addAddress(AddressView view) {
        if (type.equals(EndpointType.SINGLE) && singleAddress != null) {
            throw new IllegalStateException("Cannot add an address to a 'single address' Endpoint with an existing" +
                    " address");
        }
        Address address = Address.createFromView(this, view);
        fullAddressMap.put(view.getId(), address);
        initializeWeights();
    }

    @Override
    public synchronized void start() {
        // A second start while started or starting is passed to throwIllegalStateException before
        // any state changes.
        if (ConfigurationElement.State.STARTED.equals(state) || ConfigurationElement.State.STARTING.equals(state)) {
            throwIllegalStateException("Endpoint " + id + " is already started or is being started");
        }
        state = ConfigurationElement.State.STARTING;

        // A validator class name takes precedence over a bean name. The class is created
        // reflectively through its no-argument constructor, and any failure aborts start with
        // BusRuntimeException while the state is still STARTING.
        String responseValidatorClass = properties.get("responseValidatorClass");
        if (responseValidatorClass != null) {
            try {
                responseValidator = (ResponseValidator) Class.forName(responseValidatorClass).newInstance();
            } catch (Exception e) {
                logger.error("Cannot locate and/or instantiate ResponseValidator class : "
                        + responseValidatorClass + " for endpoint : " + id, e);
                throw new BusRuntimeException("Cannot locate and/or instantiate ResponseValidator class : "
                        + responseValidatorClass + " for endpoint : " + id, e);
            }
        } else {
            // Only when no class is configured is the validator looked up as a bean in the
            // configuration.
            String responseValidatorBean = properties.get("ultra.endpoint.response_validator_bean");
            if (responseValidatorBean != null) {
                try {
                    responseValidator = (ResponseValidator) config.getBean(responseValidatorBean);
                } catch (Exception e) {
                    logger.error("Cannot locate and/or instantiate ResponseValidator bean : "
                            + responseValidatorBean + " for endpoint : " + id, e);
                    throw new BusRuntimeException("Cannot locate and/or instantiate ResponseValidator bean : "
                            + responseValidatorBean + " for endpoint : " + id, e);
                }
            }
        }

        // Addresses must be started before the endpoint is marked STARTED, so a message is never
        // routed to an address that has not been started.
        if (singleAddress != null) {
            singleAddress.start();
        } else {
            for (Address a : fullAddressMap.values()) {
                a.start();
            }
            // Weights are computed after the addresses are started, since only addresses ready
            // to send receive a weight range.
            initializeWeights();
        }

        state = ConfigurationElement.State.STARTED;
        logger.info("Started endpoint : " + id);
    }

    @Override
    public synchronized void stop() {
        // Mirrors start: stopping twice is passed to throwIllegalStateException, and every address
        // is stopped before the state becomes STOPPED.
        if (ConfigurationElement.State.STOPPED.equals(state) || ConfigurationElement.State.STOPPING.equals(state)) {
            throwIllegalStateException("Endpoint " + id + " is already stopped or is being stopped");
        }
        logger.info("Endpoint : {} is being requested to stop", id);
        state = ConfigurationElement.State.STOPPING;
        if (singleAddress != null) {
            singleAddress.stop();
        } else {
            for (Address a : fullAddressMap.values()) {
                a.stop();
            }
        }
        state = ConfigurationElement.State.STOPPED;
        logger.info("Stopped endpoint : " + id);
    }

    /**
     * Handles both first submission and fail-over resubmission; notifyFailure calls this method
     * again with the same message, and the last-endpoint check tells the two cases apart.
     */
    @SuppressWarnings({"unchecked"})
    public void submitNewMessage(MessageImpl msg) {
        processedMessageCount.incrementAndGet();

        Set<String> attemptedAddresses = null;
        // A resubmission reuses the attempted-address set stored on the first pass, so addresses
        // tried earlier for this message are skipped by the selection method.
        if (msg.getLastEndpoint() != null && msg.getLastEndpoint().equals(this)) {  // send() for Fail-over
            failOverMessagesCount.incrementAndGet();
            attemptedAddresses = (Set<String>) msg.getMessageProperty(LAST_ATTEMPTED_ADDRESSES);
        } else {
            uniqueMessagesCount.incrementAndGet();
            msg.setLastEndpoint(this);
            // beginProcessing runs once per message here, while the matching endProcessing runs
            // either in notifySendCompletion or in invokeErrorHandler.
            msg.beginProcessing(id);

            // The set is created once per message and mutated in place by sendToAddress, so the
            // stored reference always reflects every attempt.
            attemptedAddresses = new HashSet<String>();
            msg.addMessageProperty(LAST_ATTEMPTED_ADDRESSES, attemptedAddresses);
        }

        // A preselected address bypasses the selection policy entirely, including for non-single
        // types.
        Address preSelectedAddress = (Address) msg.getMessageProperty(USE_ADDRESS_OBJ);
        if (preSelectedAddress != null) {
            sendToAddress(msg, preSelectedAddress);
        } else {
            if (type == EndpointType.SINGLE) {
                sendToAddress(msg, singleAddress);
            } else {
                // Returns null when every address has been tried or none is active or due for
                // retry, which leads to the 800000 failure below.
                Address candidate = getAddressToUseFromList(attemptedAddresses);
                if (candidate != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Endpoint : " + id + " selected Address : "
                            + ((candidate.getValue() != null) ? candidate.getValue() : candidate.getAddrType()));
                    }
                    sendToAddress(msg, candidate);
                } else {
                    logger.warn("The Endpoint : " + id + " has no ACTIVE addresses to use");
                    // 800000 is the code this class uses when no usable address remains;
                    // notifyFailure handles it without touching any address.
                    notifyFailure(msg, 800000, false);
                }
            }
        }
    }

    /**
     * Always ends processing of the message, whether a fault sequence runs, the proxy service
     * handles the failure, or the handler throws.
     */
    private void invokeErrorHandler(MessageImpl msg) {
        logger.debug("Invoking fault handler of endpoint : {}", id);
        try {
            // The next fault handler id is popped from the message, so a nested handler chain is
            // consumed one entry per failure.
            String faultHandlerToInvoke = msg.popFaultHandlerId();
            if (faultHandlerToInvoke != null) {
                msg.setErrorHandlerToInvoke(faultHandlerToInvoke);
                logger.debug("Invoking error handler : {}", faultHandlerToInvoke);
                Sequence seq = config.getSequence(this, faultHandlerToInvoke);
                if (seq != null) {
                    try {
                        // Exceptions from the fault sequence are logged and swallowed, so they
                        // never reach the caller of notifyFailure.
                        seq.execute(msg);
                    } catch (Exception e) {
                        logger.error("Error executing fault handler sequence : {}", faultHandlerToInvoke, e);
                    }
                } else {
                    logger.error("Invalid error handler : {} for message : {}", faultHandlerToInvoke,
                            msg.getMessageUUID());
                    msg.getProxyService().handleFailedMessage(msg);
                }
            } else {
                // With no fault handler left, or with an unknown one, the proxy service receives
                // the message as failed.
                msg.getProxyService().handleFailedMessage(msg);
            }
        } finally {
            msg.endProcessing(id);
        }
    }

    /**
     * Records this attempt on the message, rejects repeated attempts, builds the destination URL
     * according to the address type, and hands the message to the transport sender; every failure
     * path goes through notifyFailure.
     */
    @SuppressWarnings({"unchecked"})
    private void sendToAddress(MessageImpl msg, Address address) {
        msg.addMessageProperty(LAST_ADDRESS_OBJ, address);
        msg.addMessageProperty(LAST_ENDPOINT_OBJ, this);

        // LAST_ADDRESS_ID is stored before any failure path below, so notifyFailure can always
        // find the address for failures raised in this method.
        msg.addMessageProperty(LAST_ADDRESS_ID, address.getId());
        msg.addResponseCorrelation(LAST_ADDRESS_ID, address.getId());

        msg.addMessageProperty(LAST_ADDRESS_VALUE, address.getValue());
        msg.addResponseCorrelation(LAST_ADDRESS_VALUE, address.getValue());

        // The start time is taken before the URL is built, so the latency also includes URL
        // building and the send call.
        msg.addMessageProperty(LAST_SEND_START_TIME, System.nanoTime());

        // An address already in the set is refused with 800000 unless it is the preselected one,
        // which may be sent to again; otherwise the id is added so a later fail-over pass skips
        // it.
        Set<String> attemptedAddresses = (Set<String>) msg.getMessageProperty(LAST_ATTEMPTED_ADDRESSES);
        if (attemptedAddresses.contains(address.getId())) {
            Address preSelectedAddress = (Address) msg.getMessageProperty(USE_ADDRESS_OBJ);
            if (preSelectedAddress == null || !preSelectedAddress.getId().equals(address.getId())) {
                notifyFailure(msg, 800000, false);
                return;
            }
        } else {
            attemptedAddresses.add(address.getId());
        }

        String destTrp = null;
        // DEFAULT keeps the destination URL already on the message and only derives the protocol
        // from it, so no URL is rewritten.
        if (address.getAddrType() == Address.AddressType.DEFAULT) {
           destTrp = Util.getProtocol(msg.getDestinationURL());
        } else if (address.getAddrType() == Address.AddressType.RESPONSE) {
            try {
                if (msg.getResponseTrigger() == null) {
                    String message = "Response type address is used to send a message without a response trigger, "
                                   + "probably a one way message like JMS";
                    logger.error(message);
                    throw new BusRuntimeException(message);
                }
                msg.getResponseTrigger().submitResponse(msg, (Integer) msg.getMessageProperty("ultra.http.response_status_code"));
            } catch (IllegalStateException e) {
                msg.getLastEndpoint().notifyFailure(msg, 101006, true);
            }
            return; // the message was handed back as the response, nothing is sent out
        } else {
            // For the remaining types the protocol comes from the configured address value, and a
            // null protocol later fails with 800001.
            destTrp = Util.getProtocol(address.getValue());
            String urlParams = getURLParameters(msg);
            // if this is a complete URL already
            if (address.getAddrType() == Address.AddressType.URL) {
                if (destTrp != null && destTrp.startsWith("http")) {
                    // if transport is http, URL parameters should be appended
                    msg.setDestinationURL(urlParams == null ? address.getValue() : address.getValue() + urlParams);
                } else {
                    // if transport uses some other protocol, URL parameters should not be added
                    msg.setDestinationURL(address.getValue());
                }
            } else {
                String forwardUrlPostfix = (String) msg.getMessageProperty("ultra.http.forward_url_postfix");
                String addressUrlPostfix = (String) msg.getMessageProperty("ultra.transport.address_url_postfix");

                StringBuilder sb = new StringBuilder(64);
                sb.append(address.getValue());
                if (addressUrlPostfix != null) {
                    sb.append(addressUrlPostfix);
                }
                if (forwardUrlPostfix != null) {
                    sb.append(forwardUrlPostfix);
                }
                if (urlParams != null) {
                    sb.append(urlParams);
                }

                msg.setDestinationURL(sb.toString());
                if (properties.containsKey("ultra.endpoint.switch_location_headers_to")) { // when switch back needed
                    msg.addResponseCorrelation("ultra.http.location_switch_back", address.getValue() +
                        "\\" + properties.get("ultra.endpoint.switch_location_headers_to"));
                }
            }
        }

        // Endpoint properties are copied last and overwrite any message property with the same
        // key, including ones set earlier in this method.
        for (Map.Entry<String, String> e : properties.entrySet()) {
            msg.addMessageProperty(e.getKey(), e.getValue());
        }

        if (timeout > 0) {
            msg.addMessageProperty("ultra.endpoint.socket_timeout", timeout);
        }
        if (keepalive > 0) {
            msg.addMessageProperty("ultra.endpoint.keepalive_timeout", keepalive);
        }

        // The protocol check comes after the URL and properties are set, so the failure is raised
        // on a fully prepared message.
        if (destTrp == null) {
            logger.error("Cannot find transport to send message : " + msg.getMessageUUID() + " via endpoint : " + id
                + " Message destination : " + msg.getDestinationURL());
            notifyFailure(msg, 800001, false);
            return;
        }
        // A missing sender for the protocol fails with 800002.
        TransportSender sender = config.getTransportSender(destTrp);
        if (sender != null) {
            // The sent URL is recorded after prepareDestinationURL, so property and correlation
            // show the final form, and the endpoint id correlation lets a response find this
            // endpoint.
            msg.prepareDestinationURL();
            msg.addResponseCorrelation("ultra.internal.correlated.req_msg_ep", id); // to identify origin of a response
            msg.addMessageProperty(LAST_SENT_URL, msg.getDestinationURL());
            msg.addResponseCorrelation(LAST_SENT_URL, msg.getDestinationURL());
            TransportSender.SendingResult result = sender.send(msg);
            // FAILED is reported with code -1, which is in neither default code map and so is
            // counted as a suspend error. SUCCESSFUL completes at once with no response, so the
            // validator is skipped; any other result returns without recording success or failure
            // here.
            if (TransportSender.SendingResult.FAILED == result) {
                notifyFailure(msg, -1, false);
            } else if (TransportSender.SendingResult.SUCCESSFUL == result) {
                notifySendCompletion(msg, null);
            }
        } else {
            logger.error("Unable to determine TransportSender to send message : " + msg.getMessageUUID()
                + " via endpoint : " + id + " for transport : " + destTrp);
            notifyFailure(msg, 800002, false);
        }
    }

    /**
     * Returns a string starting with "?" or null when nothing was added; the map {a=1, b=2} gives
     * "?a=1&b=2".
     */
    @SuppressWarnings({"unchecked"})
    private String getURLParameters(MessageImpl msg) {
        StringBuilder sb = new StringBuilder(64);
        sb.append('?');

        // A parsed parameter map takes precedence; keys and values are appended as they are, with
        // no encoding.
        Map<String,String> queryParams = (Map<String, String>) msg.getMessageProperty("ultra.http.query_param_map");

        if (queryParams != null) {
            boolean first = true;
            for (Map.Entry<String, String> e : queryParams.entrySet()) {
                if (!first) {
                    sb.append('&');
                } else {
                    first = false;
                }
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
        } else {
            // Without a map, the raw query string from the message property is used, then the one
            // from the transport header; an empty string leaves only "?" and therefore gives null.
            Object qryStr = msg.getMessageProperty("ultra.http.query_string");
            if (qryStr != null) {
                sb.append(qryStr);
            } else {
                qryStr = msg.getFirstTransportHeader("ultra.http.query_string");
                if (qryStr != null) {
                    sb.append(qryStr);
                }
            }
        }
        return sb.length() > 1 ? sb.toString() : null;
    }

    /**
     * Returns false when the validator rejects the response and the failure path has already run;
     * otherwise it records success and returns true.
     */
    public boolean notifySendCompletion(MessageImpl msg, MessageImpl response) {
        // Validation needs both a validator and an actual response, so the null response from a
        // synchronous SUCCESSFUL send is always accepted.
        if (responseValidator != null && response != null) { // if a response is received for the sent message
            ResponseValidator.ResponseType responseType = responseValidator.validateResponse(response);

            if (responseType != ResponseValidator.ResponseType.VALID) {
                if (logger.isDebugEnabled()) {
                    logger.debug("ResponseValidator rejected message as an error of type : "
                            + ((responseType == ResponseValidator.ResponseType.TEMPORARY_ERROR) ?
                            "temporary error" : "suspend error"));
                }
                // A TEMPORARY_ERROR rejection becomes 101510 and any other rejection 101511, both
                // reported as errors while receiving a response.
                notifyFailure(msg, (responseType == ResponseValidator.ResponseType.TEMPORARY_ERROR) ?
                    101510 : 101511, true);
                return false;
            }
        }

        // The address gets latency credit only when both the id and the start time are present,
        // for example when sendToAddress ran for this message.
        String addressId = (String) msg.getMessageProperty(LAST_ADDRESS_ID);
        Long sendStartTime = (Long) msg.getMessageProperty(LAST_SEND_START_TIME);
        if (addressId != null && sendStartTime != null) {
            Address address = (singleAddress != null) ? singleAddress : fullAddressMap.get(addressId);
            address.onSuccess(System.nanoTime() - sendStartTime);
        }
        // Ends the processing begun in submitNewMessage, so it must run exactly once per
        // successful message.
        msg.endProcessing(id);
        successfulMessageCount.incrementAndGet();
        return true;
    }

    /**
     * Returns true only for codes in the temporary map. Every other code counts as a suspend error
     * and is added to the suspend map the first time it is seen, so that map grows with each new
     * code. Only called under notifyFailure's lock; the suspend map is concurrent, so a view can
     * read it meanwhile.
     */
    private boolean incrementErrorCountsAndCheckIfTemporaryError(int errorCode, boolean receivingResponse) {
        // The temporary map is checked first, so a code listed in both maps always counts as
        // temporary.
        AtomicLong al = temporaryErrorIndicationCodes.get(errorCode);
        if (al != null) {
            al.incrementAndGet();
            if (receivingResponse) {
                temporaryErrorReceivingMessageCount.incrementAndGet();
            } else {
                temporaryErrorSendingMessageCount.incrementAndGet();
            }
            return true;
        } else {
            al = suspendErrorIndicationCodes.get(errorCode);
            if (al == null) {
                al = new AtomicLong();
                // The read-then-put runs under notifyFailure's lock, so two failures cannot both
                // create a counter for the same new code.
                suspendErrorIndicationCodes.put(errorCode, al);
            }
            al.incrementAndGet();

            if (receivingResponse) {
                suspendErrorReceivingMessageCount.incrementAndGet();
            } else {
                suspendErrorSendingMessageCount.incrementAndGet();
            }
            return false;
        }
    }

    /**
     * Synchronized on the endpoint, so failure handling, address suspension, weight updates and
     * selection are serialized. A fail-over retry calls submitNewMessage while still holding the
     * lock, which Java's reentrant monitors allow.
     */
    public synchronized void notifyFailure(MessageImpl msg, int errorCode, boolean processingResponse) {
        ErrorInfo info = new ErrorInfo(errorCode, "Endpoint " + id + " failed");
        logger.debug(info.toString());
        // 800000 skips error classification and address handling because it is raised only when no
        // address could be used.
        if (errorCode != 800000) {
            msg.addException(info);

            boolean isTempError = incrementErrorCountsAndCheckIfTemporaryError(errorCode, processingResponse);

            String addressId = (String) msg.getMessageProperty(LAST_ADDRESS_ID);
            // Within this class, every call with a code other than 800000 comes after
            // sendToAddress stored LAST_ADDRESS_ID, so the lookup finds the attempted address.
            Address address = (singleAddress != null) ? singleAddress : fullAddressMap.get(addressId);

            // Non-temporary errors fault only URL addresses. Otherwise the address records a
            // temporary error, and a true result from onTemporaryError turns it into a suspending
            // error for the steps below.
            if (!isTempError && address.getAddrType().equals(Address.AddressType.URL)) {
                address.onFault(errorCode);
            } else if (address.onTemporaryError()) {
                isTempError = false;
            }

            // Weights are recomputed only when a URL address is being suspended, so its slice
            // moves to the addresses still ready.
            if (!isTempError
                    && address.getAddrType().equals(Address.AddressType.URL)) { // do not suspend if this is a temp error
                logger.warn(address.toString() + " will be suspended as it failed - error code : " + errorCode);
                initializeWeights();
            }

            // Non-fail-over types go straight to the error handler, while fail-over types may
            // resubmit.
            switch (type) {
                case SINGLE:
                case RR_ONLY:
                case WEIGHTED:
                case RANDOM:
                    invokeErrorHandler(msg);
                    break;
                default: // fail-over types, by resubmitting the message to the endpoint of same type
                    // Example: with the default safe list, code 101508 is retried on the next
                    // untried address, while code -1 from a failed send goes to the error handler.
                    if (safeToRetryErrorCodes.isEmpty()) {
                        logger.debug("Safe to ignore all errors and retry");
                        submitNewMessage(msg);
                    } else if (safeToRetryErrorCodes.contains(errorCode)) {
                        logger.debug("Safe to ignore error codes : {} and retry", safeToRetryErrorCodes);
                        submitNewMessage(msg);
                    } else {
                        logger.debug("Its not safe to ignore error code : {} and retry", errorCode);
                        invokeErrorHandler(msg);
                    }
            }
        } else { // no usable address remained
            StringBuilder sb = new StringBuilder().append("{");
            boolean first = true;
            // Builds a summary such as "{addrA=reasonA,addrB=reasonB}" from each address's text
            // and last suspension reason, so the error records why every address was unusable.
            for (Address a : (singleAddress != null ? Collections.singletonList(singleAddress) : fullAddressMap.values())) {
                if (!first) {
                    sb.append(",");
                } else {
                    first = false;
                }
                sb.append(a.toString()).append("=").append(a.getLastSuspensionReason());
            }
            // This path counts as an "other" error and always ends in the error handler; it never
            // retries.
            msg.addException(new ErrorInfo(errorCode, sb.append("}").toString()));
            otherErrorsCount.incrementAndGet();
            invokeErrorHandler(msg);
        }
    }

    /**
     * Only for weighted types. Each address ready to send (active, warned, or suspended with its
     * pause over) gets a slice of 0..1 in proportion to its weight, in map order. Other addresses
     * keep whatever limits they had. Example: ready weights 1 and 3 give 0–0.25 and 0.25–1.0.
     */
    private void initializeWeights() {
        if (type == EndpointType.WEIGHTED || type == EndpointType.WEIGHTED_W_FO) {
            if (logger.isDebugEnabled()) {
                logger.debug("Endpoint : " + id + " [re-]initializing address weights");
            }
            double total = 0D;
            for (Address a : fullAddressMap.values()) {
                if (a.readyToSend()) {
                    total += a.getWeight();
                }
            }
            double min;
            double max = 0D;
            for (Address address : fullAddressMap.values()) {
                if (address.readyToSend()) {
                    min = max;
                    // For ready weights 1 and 3, the total is 4, the first slice ends at 0.25 and
                    // the second at 1.0; the last limit reaches 1.0 up to rounding.
                    max += (address.getWeight() / total);
                    address.setWeightLimits(min, max);
                }
            }
        }
    }

    /**
     * Builds the list of untried addresses that are active, warned or suspended with their retry
     * time passed, then chooses one by policy and remembers it as the endpoint-wide last
     * selection. Returns null when no address qualifies.
     */
    private synchronized Address getAddressToUseFromList(Set<String> attemptedAddresses) {
        // On the very first selection no previous id exists, so round-robin and fail-over start at
        // the first candidate.
        boolean initialRequest = (lastSelectedAddressId == null);
        logger.debug("Selecting address to use from map of size : {} last address used was : {}",
                fullAddressMap.size(), lastSelectedAddressId);
        List<Address> candidates = new ArrayList<Address>(fullAddressMap.size());
        long now = System.nanoTime();
        boolean updated = false;
        int lastSelectedPos = -1;
        // lastSelectedPos ends as the candidate index of the previously selected address. When
        // that address is not among the candidates, for example because this message already tried
        // it, the index stays -1 and the first candidate is used.
        for (Address a : fullAddressMap.values()) {
            boolean alreadyTried = attemptedAddresses.contains(a.getId());
            if (logger.isDebugEnabled()) {
                logger.debug("Address : " + a.toString() + " is in state : "
                        + a.getState() + " tried already : " + alreadyTried);
            }

            if (alreadyTried) {
                continue;
            }

            switch (a.getState()) {
                case ST_ACTIVE:
                case ST_WARN:
                    candidates.add(a);
                    if (lastSelectedAddressId != null && !lastSelectedAddressId.equals(a.getId())) {
                        continue; // we are not interested in finding the position in this case
                    }
                    lastSelectedPos = candidates.size() - 1;
                    break;
                case ST_SUSPENDED:
                    // getNextRetryTime is compared with System.nanoTime, so it is on that clock; a
                    // suspended address that is due is offered again, and updated triggers a
                    // weight recomputation.
                    if (now > a.getNextRetryTime()) {
                        candidates.add(a);
                        if (lastSelectedAddressId == null
                                || lastSelectedAddressId.equals(a.getId())) {
                            lastSelectedPos = candidates.size() - 1;
                        }
                        updated = true;
                        logger.debug("Address : {} was suspended, but can be retried now", a.toString());
                    }
                    break;
                default:
                    // address is in maintenance etc, do not retry it right now
            }
        }

        if (candidates.isEmpty()) {
            logger.debug("No candidate addresses remaining");
            return null;
        }

        logger.debug("Last selected address is in position : {} from size : {}",
                lastSelectedPos, candidates.size());
        if (updated) {
            logger.debug("Address list changed, re-initializing weights");
            initializeWeights();
        }
        Address selected = null;

        switch (type) {
            case RR_ONLY:
            case RR_W_FO:
                // Round-robin takes the candidate after the last one and wraps around: with three
                // candidates and the last one at index 1 it picks index 2, and from index 2 it
                // picks index 0.
                if (!initialRequest && lastSelectedPos > -1) {
                    selected = candidates.get(lastSelectedPos >= (candidates.size() - 1) ? 0 : (lastSelectedPos + 1));
                } else if (!candidates.isEmpty()) {
                    selected = candidates.get(0);
                }
                break;
            case WEIGHTED:
            case WEIGHTED_W_FO:
                // One uniform draw in [0,1) is matched against the candidates' weight slices; with
                // slices 0–0.25 and 0.25–1.0 a draw of 0.6 selects the second address. If no slice
                // holds the draw, nothing is selected and null is returned.
                double rand = random.nextDouble();
                for (Address candidate : candidates) {
                    if (candidate.isWeightInRange(rand)) { // most probably there could be only one candidate
                        selected = candidate;
                    }
                }
                break;
            case RANDOM:
            case RANDOM_W_FO:
                // Random picks uniformly among the candidates, ignoring weights.
                selected = candidates.isEmpty() ? null : candidates.get(random.nextInt(candidates.size()));
                break;
            case FO_ONLY:
                // Fail-over keeps the last selected address while it is still a candidate and
                // otherwise falls back to the first candidate in map order.
                if (!initialRequest && lastSelectedPos > -1) {
                    selected = candidates.get(lastSelectedPos);
                } else if (!candidates.isEmpty()) {
                    selected = candidates.get(0);
                }
                break;
        }

        // Only a successful pick updates the shared last-selected id, so a null result leaves it
        // unchanged for later messages.
        if (selected != null) {
            lastSelectedAddressId = selected.getId();
            return selected;
        } else {
            return null;
        }
    }

    /**
     * Falls back to "unknown" when the type is null, matching the views below.
     */
    public String getTypeAsString() {
        return (type != null) ? type.toString() : "unknown";
    }

    public long getGracePeriod() {
        return gracePeriod;
    }

    /**
     * After every address is switched on, the weights are recomputed so that newly ready addresses
     * receive slices.
     */
    public synchronized void switchOn() throws Exception {
        if (singleAddress != null) {
            singleAddress.switchOn();
        } else {
            for (Address a : fullAddressMap.values()) {
                a.switchOn();
            }
            initializeWeights();
        }
    }

    public synchronized void switchOff() throws Exception {
        if (singleAddress != null) {
            singleAddress.switchOff();
        } else {
            for (Address a : fullAddressMap.values()) {
                a.switchOff();
            }
        }
    }

    /**
     * Resets only the endpoint-level counters and the window start; the per-code counts in the two
     * code maps keep their values.
     */
    public void resetStatistics() {
        lastResetTime = System.currentTimeMillis();
        processedMessageCount.set(0);
        uniqueMessagesCount.set(0);
        failOverMessagesCount.set(0);
        successfulMessageCount.set(0);
        otherErrorsCount.set(0);
        suspendErrorSendingMessageCount.set(0);
        suspendErrorReceivingMessageCount.set(0);
        temporaryErrorSendingMessageCount.set(0);
        temporaryErrorReceivingMessageCount.set(0);
    }

    /**
     * Summary view: address list, readiness counts and error counters, without per-code maps or
     * address totals.
     */
    public EndpointView toBasicView() {
        EndpointView view = new EndpointView(id, state.toString(), debugOn);

        List<AddressView> addressViewList = new ArrayList<AddressView>();
        if (singleAddress != null) {
            addressViewList.add(singleAddress.getBasicAddressView());
        } else {
            for (Address a : fullAddressMap.values()) {
                addressViewList.add(a.getBasicAddressView());
            }
        }
        view.setAddresses(addressViewList);

        if (singleAddress != null) {
            view.setReadyAddressCount(singleAddress.readyToSend() ? 1 : 0);
            view.setActiveAddressCount(singleAddress.isInState(Address.AddressState.ST_ACTIVE) ? 1 : 0);
            view.setSuspendedAddressCount(singleAddress.isInState(Address.AddressState.ST_SUSPENDED) ? 1 : 0);
            view.setAddressCount(1);
        } else {
            // Each address counts in at most one of active, warn and suspended, while the ready
            // count is tallied separately and can overlap them.
            int readyCount = 0, activeCount = 0, warnCount = 0, suspendedCount = 0;
            for (Address a : fullAddressMap.values()) {
                if (a.readyToSend()) {
                    ++readyCount;
                }
                if (a.isInState(Address.AddressState.ST_ACTIVE)) {
                    ++activeCount;
                } else if (a.isInState(Address.AddressState.ST_WARN)) {
                    ++warnCount;
                } else if (a.isInState(Address.AddressState.ST_SUSPENDED)) {
                    ++suspendedCount;
                }
            }

            view.setActiveAddressCount(activeCount);
            view.setWarnAddressCount(warnCount);
            view.setSuspendedAddressCount(suspendedCount);
            view.setReadyAddressCount(readyCount);
            view.setAddressCount(fullAddressMap.size());
        }

        view.setSuspendErrorReceivingMessageCount(suspendErrorReceivingMessageCount.get());
        view.setSuspendErrorSendingMessageCount(suspendErrorSendingMessageCount.get());
        view.setTemporaryErrorReceivingMessageCount(temporaryErrorReceivingMessageCount.get());
        view.setTemporaryErrorSendingMessageCount(temporaryErrorSendingMessageCount.get());

        view.setTypeAsString((type != null) ? type.toString() : "unknown");

        return view;
    }

    /**
     * Single-address endpoints return a one-element list; otherwise the list follows map order.
     */
    public List<AddressView> getAddressViews() {
        List<AddressView> addressViewList = new ArrayList<AddressView>();
        if (singleAddress != null) {
            addressViewList.add(singleAddress.getDetailedAddressView());
        } else {
            for (Address a : fullAddressMap.values()) {
                addressViewList.add(a.getDetailedAddressView());
            }
        }
        return addressViewList;
    }

    /**
     * For a single-address endpoint the id is ignored; an unknown id on a multi-address endpoint
     * throws IllegalArgumentException.
     */
    public AddressView getAddressView(String id) {
        if (singleAddress != null) {
            return singleAddress.getDetailedAddressView();
        } else {
            Address addr = fullAddressMap.get(id);
            if (addr != null) {
                return addr.getDetailedAddressView();
            } else {
                throw new IllegalArgumentException("Invalid address : " + id + " for endpoint : " + this.id);
            }
        }
    }

    /**
     * Full view: configuration, all counters, per-code counts, per-address views and totals merged
     * across addresses.
     */
    public EndpointView toDetailedView() {
        EndpointView view = new EndpointView(id, state.toString(), debugOn);
        view.setLastStatisticsResetTime(Util.getAsUTCString(lastResetTime));
        view.setMetricsWindow(Util.getMillisecondsAsTime(System.currentTimeMillis() - lastResetTime));

        view.setTypeAsString((type != null) ? type.toString() : "unknown");
        view.setTimeout(timeout);
        view.setKeepalive(keepalive);

        if (singleAddress != null) {
            view.setReadyAddressCount(singleAddress.readyToSend() ? 1 : 0);
            view.setActiveAddressCount(singleAddress.isInState(Address.AddressState.ST_ACTIVE) ? 1 : 0);
            view.setWarnAddressCount(singleAddress.isInState(Address.AddressState.ST_WARN) ? 1 : 0);
            view.setSuspendedAddressCount(singleAddress.isInState(Address.AddressState.ST_SUSPENDED) ? 1 : 0);
            view.setAddressCount(1);
        } else {
            int readyCount = 0, activeCount = 0, warnCount = 0, suspendedCount = 0;
            for (Address a : fullAddressMap.values()) {
                if (a.readyToSend()) {
                    ++readyCount;
                }
                if (a.isInState(Address.AddressState.ST_ACTIVE)) {
                    ++activeCount;
                } else if (a.isInState(Address.AddressState.ST_WARN)) {
                    ++warnCount;
                } else if (a.isInState(Address.AddressState.ST_SUSPENDED)) {
                    ++suspendedCount;
                }
            }

            view.setActiveAddressCount(activeCount);
            view.setWarnAddressCount(warnCount);
            view.setSuspendedAddressCount(suspendedCount);
            view.setReadyAddressCount(readyCount);
            view.setAddressCount(fullAddressMap.size());
        }

        view.setGracePeriod(gracePeriod);
        view.setInitialDuration(initialDuration);
        view.setProgressionFactor(progressionFactor);
        view.setMaximumDuration(maximumDuration);

        view.setProcessedMessageCount(processedMessageCount.get());
        view.setUniqueMessagesCount(uniqueMessagesCount.get());
        view.setFailOverMessagesCount(failOverMessagesCount.get());
        view.setSuccessfulMessageCount(successfulMessageCount.get());
        view.setOtherErrorsCount(otherErrorsCount.get());
        view.setSuspendErrorReceivingMessageCount(suspendErrorReceivingMessageCount.get());
        view.setSuspendErrorSendingMessageCount(suspendErrorSendingMessageCount.get());
        view.setTemporaryErrorReceivingMessageCount(temporaryErrorReceivingMessageCount.get());
        view.setTemporaryErrorSendingMessageCount(temporaryErrorSendingMessageCount.get());

        // The list is shown as a comma separated string, so an empty list, meaning retry on every
        // code, shows as an empty string.
        view.setSafeToRetryErrorCodes(ConverterUtil.convertToCommaSeparatedString(safeToRetryErrorCodes));

        // The atomic counters are copied into plain maps, giving the view a point-in-time
        // snapshot.
        Map<Integer, Long> tempFailure = new HashMap<Integer, Long>();
        for (Map.Entry<Integer, AtomicLong> e : temporaryErrorIndicationCodes.entrySet()) {
            tempFailure.put(e.getKey(), e.getValue().longValue());
        }
        view.setTemporaryFailureErrorCodes(tempFailure);

        Map<Integer, Long> suspend = new HashMap<Integer, Long>();
        for (Map.Entry<Integer, AtomicLong> e : suspendErrorIndicationCodes.entrySet()) {
            suspend.put(e.getKey(), e.getValue().longValue());
        }
        view.setSuspendErrorCodes(suspend);

        // A single address's own detailed view also serves as the totals; otherwise each address
        // view is merged into a fresh totals view.
        List<AddressView> addressViewList = new ArrayList<AddressView>();
        if (singleAddress != null) {
            AddressView av = singleAddress.getDetailedAddressView();
            addressViewList.add(av);
            view.setAddresses(addressViewList);
            view.setAddressTotals(av);
        } else {
            AddressView addressTotals = new AddressView();
            for (Address a : fullAddressMap.values()) {
                AddressView av = a.getDetailedAddressView();
                addressViewList.add(av);
                addressTotals.mergeSuccessCount(av.getSuccessCount());
                addressTotals.mergeFaultCount(av.getFaultCount());
                addressTotals.mergeTimeoutCount(av.getTimeoutCount());
                addressTotals.mergeTotalCount(av.getTotalCount());
                addressTotals.mergeMinimumTime(av.getMinimumTime());
                addressTotals.mergeMaximumTime(av.getMaximumTime());
                addressTotals.mergeAverageTime(av.getAverageTime());
                addressTotals.mergeActiveStateCount(av.getActiveStateCount());
                addressTotals.mergeTimeoutStateCount(av.getTimeoutStateCount());
                addressTotals.mergeSuspendStateCount(av.getSuspendStateCount());
                addressTotals.mergeMaintenanceStateCount(av.getMaintenanceStateCount());
            }
            view.setAddressTotals(addressTotals);
            view.setAddresses(addressViewList);
        }

        return view;
    }

    /**
     * Allowed only while STOPPED, so configuration never changes under live traffic. The code sets
     * reset their per-code counts through the setters, and an unknown type string throws from
     * enumOf after the other fields have already been applied.
     */
    public synchronized void updateFromView(EndpointView view) {
        if (!this.state.equals(ConfigurationElement.State.STOPPED)) {
            throw new IllegalStateException("Endpoint is in state : " + this.state + ", it has to be in "
                    + ConfigurationElement.State.STOPPED + " to be able update");
        }
        this.timeout = view.getTimeout();
        this.keepalive = view.getKeepalive();
        this.setSafeToRetryErrorCodes(view.getSafeToRetryErrorCodes());
        this.gracePeriod = view.getGracePeriod();
        this.setTemporaryErrorIndicationCodes(view.getTemporaryFailureErrorCodesString());
        this.initialDuration = view.getInitialDuration();
        this.progressionFactor = view.getProgressionFactor();
        this.maximumDuration = view.getMaximumDuration();

        this.setSuspendErrorIndicationCodes(view.getSuspendErrorCodesString());
        this.type = EndpointType.enumOf(view.getTypeAsString());

        // Switching to SINGLE promotes the first mapped address, which keeps its generated id such
        // as "address-1", and empties the map.
        if (EndpointType.SINGLE.equals(type) ) {
            if (singleAddress == null && fullAddressMap != null && fullAddressMap.size() > 0) {
                singleAddress = fullAddressMap.entrySet().iterator().next().getValue();
                fullAddressMap.clear();
            }
        } else {
            // Switching away from SINGLE moves the single address into the map under its id
            // "address", and an empty map is created when none existed.
            if (fullAddressMap == null) {
                fullAddressMap = new LinkedHashMap<String, Address>();
            }
            if (singleAddress != null) {
                fullAddressMap.put(singleAddress.getId(), singleAddress);
                singleAddress = null;
            }
        }
    }

    /**
     * Management accessor that returns the same full view as toDetailedView.
     */
    public EndpointView getDetails() {
        return toDetailedView();
    }
}
