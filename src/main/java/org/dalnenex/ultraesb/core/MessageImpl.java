package org.dalnenex.ultraesb.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.dalnenex.ultraesb.api.ErrorInfo;
import org.dalnenex.ultraesb.api.Message;
import org.dalnenex.ultraesb.api.MessageFile;
import org.dalnenex.ultraesb.core.endpoint.Endpoint;
import org.dalnenex.ultraesb.core.format.MessageFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The message that flows through the bus: a payload, transport headers, message properties and the
 * state of its processing
 */
public class MessageImpl implements Message {

    private static final Logger logger = LoggerFactory.getLogger(MessageImpl.class);

    /** The count of messages whose processing has begun and not yet ended */
    private static final AtomicInteger messagesInProcessing = new AtomicInteger();

    private final String messageUUID = UUID.randomUUID().toString();
    private final Map<String, Object> messageProperties = new HashMap<String, Object>();
    /**
     * This keeps headers in insertion order. A repeated name replaces the value but keeps its
     * first position, so each name holds one value.
     */
    private final Map<String, String> transportHeaders = new LinkedHashMap<String, String>();
    private final Map<String, Object> responseCorrelations = new HashMap<String, Object>();
    private final List<MessageFile> filesForRelease = new ArrayList<MessageFile>();
    /**
     * This is used as a stack: push adds at the head and poll takes from the head, so the last id
     * pushed comes out first.
     */
    private final LinkedList<String> faultHandlerIds = new LinkedList<String>();
    /**
     * The same id may appear more than once while elements nest, and each end removes only its
     * most recent begin.
     */
    private final LinkedList<String> processingElements = new LinkedList<String>();
    private final List<ErrorInfo> exceptions = new ArrayList<ErrorInfo>();

    private MessageFormat currentPayload;
    private String destinationURL;
    private Endpoint lastEndpoint;
    private String errorHandlerToInvoke;
    private ProxyService proxyService;
    private ResponseTrigger responseTrigger;

    public void addMessageProperty(String name, Object value) {
        messageProperties.put(name, value);
    }

    public Object getMessageProperty(String name) {
        return messageProperties.get(name);
    }

    public synchronized void addMessageFileForRelease(MessageFile file) {
        filesForRelease.add(file);
    }

    public void addTransportHeader(String name, String value) {
        transportHeaders.put(name, value);
    }

    public Map<String, String> getTransportHeaders() {
        return transportHeaders;
    }

    public String getFirstTransportHeader(String name) {
        return transportHeaders.get(name);
    }

    public MessageFormat getCurrentPayload() {
        return currentPayload;
    }

    public void setCurrentPayload(MessageFormat currentPayload) {
        this.currentPayload = currentPayload;
    }

    public String getMessageUUID() {
        return messageUUID;
    }

    public String getDestinationURL() {
        return destinationURL;
    }

    public void setDestinationURL(String destinationURL) {
        this.destinationURL = destinationURL;
    }

    /**
     * Drops a leading "{protocol}" from the destination URL, leaving the URL the transport uses
     */
    public void prepareDestinationURL() {
        // The URL changes only when it starts with "{" and contains "}"; e.g. "{jms}orders"
        // becomes "orders". Without "}" it is left as it is.
        if (destinationURL != null && destinationURL.startsWith("{")) {
            int endPos = destinationURL.indexOf('}');
            if (endPos != -1) {
                destinationURL = destinationURL.substring(endPos + 1);
            }
        }
    }

    public Endpoint getLastEndpoint() {
        return lastEndpoint;
    }

    public void setLastEndpoint(Endpoint lastEndpoint) {
        this.lastEndpoint = lastEndpoint;
    }

    /**
     * Marks the start of the processing of this message by the element of the given id
     * @param elementId the id of the element
     */
    public synchronized void beginProcessing(String elementId) {
        // The global count rises only on the first begin for a message, so it counts messages, not
        // nesting levels.
        if (processingElements.isEmpty()) {
            messagesInProcessing.incrementAndGet();
        }
        processingElements.add(elementId);
    }

    /**
     * Marks the end of the processing of this message by the element of the given id. When no element
     * processes the message any more, the files held for release are deleted
     * @param elementId the id of the element
     */
    public synchronized void endProcessing(String elementId) {
        // An end without a matching begin is ignored, so the global count can never drop twice for
        // one begin.
        if (!processingElements.removeLastOccurrence(elementId)) {
            return;
        }
        if (processingElements.isEmpty()) {
            // The files are released only when the last element ends. A failed delete is only
            // logged, and the list is cleared anyway, so that file is not tried again.
            for (MessageFile file : filesForRelease) {
                if (file.exists() && !file.delete()) {
                    logger.warn("Could not delete the file : {} of message : {}", file, messageUUID);
                }
            }
            filesForRelease.clear();
            // This matches the single increment on the first begin.
            messagesInProcessing.decrementAndGet();
        }
    }

    /**
     * @return the count of messages whose processing has begun and not yet ended
     */
    public static int getMessagesInProcessing() {
        return messagesInProcessing.get();
    }

    public void pushFaultHandlerId(String faultHandlerId) {
        faultHandlerIds.push(faultHandlerId);
    }

    /**
     * @return the last fault handler id pushed and not yet popped, or null
     */
    public String popFaultHandlerId() {
        // poll returns null on an empty stack, where pop would throw.
        return faultHandlerIds.poll();
    }

    public String getErrorHandlerToInvoke() {
        return errorHandlerToInvoke;
    }

    public void setErrorHandlerToInvoke(String errorHandlerToInvoke) {
        this.errorHandlerToInvoke = errorHandlerToInvoke;
    }

    public ProxyService getProxyService() {
        return proxyService;
    }

    public void setProxyService(ProxyService proxyService) {
        this.proxyService = proxyService;
    }

    public ResponseTrigger getResponseTrigger() {
        return responseTrigger;
    }

    public void setResponseTrigger(ResponseTrigger responseTrigger) {
        this.responseTrigger = responseTrigger;
    }

    public void addResponseCorrelation(String name, Object value) {
        responseCorrelations.put(name, value);
    }

    public synchronized void addException(ErrorInfo errorInfo) {
        exceptions.add(errorInfo);
    }

    public List<ErrorInfo> getExceptions() {
        return exceptions;
    }
}
